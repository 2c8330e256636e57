// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/** Connection events: status 0 disconnected, 1 connected and ready for OTA, 2 connect failed. */
public abstract class BtEventCallback {
    public void onConnection(BluetoothDevice device, int status) {
    }
}
