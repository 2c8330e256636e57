// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.model.response;

/** What the device says of itself. */
public class TargetInfoResponse {
    private final String name;
    private final int versionCode;
    private final boolean mandatoryUpgrade;

    public TargetInfoResponse(String name, int versionCode, boolean mandatoryUpgrade) {
        this.name = name;
        this.versionCode = versionCode;
        this.mandatoryUpgrade = mandatoryUpgrade;
    }

    @Override
    public String toString() {
        return "TargetInfoResponse{name=" + name + ", versionCode=" + versionCode
                + ", mandatoryUpgrade=" + mandatoryUpgrade + "}";
    }
}
