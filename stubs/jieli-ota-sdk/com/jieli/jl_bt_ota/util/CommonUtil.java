// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.util;

import android.content.Context;

public final class CommonUtil {
    private CommonUtil() {
    }

    /** The app's context; this stand-in takes what it needs from its callers' arguments. */
    public static void setMainContext(Context context) {
    }
}
