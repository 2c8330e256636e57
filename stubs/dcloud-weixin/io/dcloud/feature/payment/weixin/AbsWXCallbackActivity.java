// Stand-in for the WeChat callback base of the uni-app runtime's payment feature (DCloud's
// io.dcloud.feature.payment.weixin), which no registry serves. No WeChat SDK runs here: the
// activity takes the response WeChat put in its intent, logs it and finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXCallback", "WeChat response " + describe(getIntent().getExtras()));
        finish();
    }

    static String describe(Bundle extras) {
        StringBuilder text = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
            }
        }
        return text.append('}').toString();
    }
}
