/*
 * Receives the result of each BLE write reported through OnWriteDataCallback and ignores it.
 */
package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * 接收 OTA 发出的 BLE 写入结果的回调，目前不做任何处理。
 */
internal class SendDataCallback : OnWriteDataCallback {
  override fun onBleResult(
    device: BluetoothDevice,
    serviceUUID: UUID,
    characteristicUUID: UUID,
    result: Boolean,
    data: ByteArray
  ) {
    // no-op
  }
}
