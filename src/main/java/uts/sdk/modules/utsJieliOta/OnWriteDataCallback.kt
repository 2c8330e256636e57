/*
 * Reports a BLE write result: device, service and characteristic UUIDs, success flag and bytes.
 */
package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothDevice
import java.util.UUID

interface OnWriteDataCallback {
    fun onBleResult(device: BluetoothDevice, serviceUUID: UUID, characteristicUUID: UUID, result: Boolean, data: ByteArray)
}
