// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import java.util.List;

public final class BluetoothUtil {
    private BluetoothUtil() {
    }

    /** The GATT devices the system has connected, or null without Bluetooth. */
    public static List<BluetoothDevice> getSystemConnectedBtDeviceList(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getDevicesMatchingConnectionStates(
                BluetoothProfile.GATT, new int[] {BluetoothProfile.STATE_CONNECTED});
    }
}
