// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota;

/** Options of an upgrade: the plain firmware image to send. */
public class BluetoothOTAConfigure {
    private byte[] firmwareFileData;

    public byte[] getFirmwareFileData() {
        return firmwareFileData;
    }

    public void setFirmwareFileData(byte[] firmwareFileData) {
        this.firmwareFileData = firmwareFileData;
    }
}
