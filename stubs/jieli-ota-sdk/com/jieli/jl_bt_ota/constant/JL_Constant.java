// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.constant;

public final class JL_Constant {
    /** Starts the manufacturer-specific data of a device's OTA broadcast. */
    public static final String OTA_IDENTIFY = "JLOTA";

    private JL_Constant() {
    }
}
