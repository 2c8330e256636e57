// Stand-in for the WeChat Pay callback base of the uni-app runtime's payment feature (DCloud's
// io.dcloud.feature.payment.weixin), which no registry serves. Billing is not rebuilt: whatever
// WeChat's intent holds, the stand-in logs it and answers unpaid (result canceled), then finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXPayCallback", "WeChat pay response " + AbsWXCallbackActivity.describe(getIntent().getExtras())
                + ": unpaid");
        setResult(RESULT_CANCELED);
        finish();
    }
}
