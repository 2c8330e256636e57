// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.model;

/** The OTA part of a device's broadcast: whether it runs its OTA loader, and its address before. */
public class BleScanMessage {
    private final boolean ota;
    private final String oldBleAddress;

    public BleScanMessage(boolean ota, String oldBleAddress) {
        this.ota = ota;
        this.oldBleAddress = oldBleAddress;
    }

    public boolean isOTA() {
        return ota;
    }

    public String getOldBleAddress() {
        return oldBleAddress;
    }

    @Override
    public String toString() {
        return "BleScanMessage{ota=" + ota + ", oldBleAddress=" + oldBleAddress + "}";
    }
}
