// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.util;

import android.content.Context;

public final class CommonUtil {
    private static Context mainContext;

    private CommonUtil() {
    }

    public static void setMainContext(Context context) {
        mainContext = context;
    }
}
