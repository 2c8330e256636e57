/*
 * Wraps BLE adapter lookup and characteristic writes so callers use one path on every API level.
 * writeGattCharacteristic picks a write type from the characteristic's properties first, then
 * calls either the API 33 overload that takes the bytes directly or the older setter-based call.
 */
package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build

/**
 * 提供 BLE 适配器与写入的兼容层，屏蔽新旧系统接口差异。
 */
object BluetoothCompat {
  /**
   * 获取当前设备的 BLE 适配器。
   */
  fun getAdapter(context: Context): BluetoothAdapter? {
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  /**
   * 根据系统版本选择正确的写入方式，兼容 API 33 引入的新接口。
   */
  fun writeGattCharacteristic(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    data: ByteArray
  ): Boolean {
    val writeType = resolveWriteType(characteristic)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val status = gatt.writeCharacteristic(characteristic, data, writeType)
      // From API 33 the call returns a status code, not a Boolean, so success means GATT_SUCCESS,
      // and the cached value is only updated after an accepted write.
      val success = status == BluetoothGatt.GATT_SUCCESS
      if (success) {
        characteristic.value = data
      }
      success
    } else {
      @Suppress("DEPRECATION")
      characteristic.value = data
      characteristic.writeType = writeType
      @Suppress("DEPRECATION")
      gatt.writeCharacteristic(characteristic)
    }
  }

  /**
   * 解析特征支持的写入类型，优先不带响应的模式。
   */
  fun resolveWriteType(characteristic: BluetoothGattCharacteristic): Int {
    // The infix and binds tighter than !=, so this tests the no-response property bit; a
    // characteristic that also allows acknowledged writes still gets no-response.
    return if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
      BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    } else {
      BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    }
  }
}
