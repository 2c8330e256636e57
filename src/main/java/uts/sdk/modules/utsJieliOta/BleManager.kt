/*
 * Connects the Jieli OTA manager to its device over BLE and carries its data. A connect opens an
 * LE GATT link, discovers the OTA service, keeps its write characteristic and turns on
 * notifications on its notify characteristic; only then does the device count as ready. The fields
 * gatt, writeCharacteristic and readyDevice are the state every step shares, and each GATT
 * callback first checks that it belongs to the current gatt, so a replaced or closed link cannot
 * report. Outgoing data goes through sendDataToDevice, notifications go to onReceiveDeviceData,
 * and write completions go to writeDataCallback. Reconnect requests are handed to ReConnectHelper.
 */
package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.jieli.jl_bt_ota.BluetoothOTAManager
import java.util.UUID

/**
 * 杰里 OTA 的 BLE 传输层：GATT 连接、OTA 服务的写/通知特征，回连交给 ReConnectHelper。
 */
class BleManager(private val context: Context) : BluetoothOTAManager(context) {
    companion object {
        private const val TAG = "BleManager"
        private val OTA_SERVICE_UUID: UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")
        private val OTA_WRITE_UUID: UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
        private val OTA_NOTIFY_UUID: UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")
        /**
         * The standard Client Characteristic Configuration descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications.
         */
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * The helper is given this manager, and release() releases it before the GATT is closed.
     */
    private val reConnectHelper = ReConnectHelper(context, this)
    private val writeDataCallback: OnWriteDataCallback = SendDataCallback()
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set only in ready(), so getConnectedDevice() returns null until notifications are on; lost()
     * also reads it to pick status 0 or 2.
     */
    private var readyDevice: BluetoothDevice? = null

    override fun getConnectedDevice(): BluetoothDevice? = readyDevice

    override fun connectBluetoothDevice(device: BluetoothDevice) {
        OtaLog.i(TAG, "connect ${device.address}")
        // Any earlier link is closed first, so only one GATT is open at a time.
        closeGatt()
        // autoConnect is false, so this is a direct connect; the result comes back in
        // gattCallback.onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Returns false when there is no link or the services have not been found yet; otherwise the
     * result of the write call.
     */
    override fun sendDataToDevice(device: BluetoothDevice, data: ByteArray): Boolean {
        val currentGatt = gatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        return BluetoothCompat.writeGattCharacteristic(currentGatt, characteristic, data)
    }

    fun reconnectDevice(address: String, isNewReconnectWay: Boolean) {
        // Only hands the address and reconnect mode to ReConnectHelper; the next connect comes
        // back through connectBluetoothDevice.
        reConnectHelper.putParam(ReConnectHelper.ReconnectParam(address, isNewReconnectWay))
    }

    override fun release() {
        reConnectHelper.release()
        closeGatt()
        super.release()
    }

    /** Events of a closed GATT are ignored, so only the current connection reports. */
    private fun closeGatt() {
        // The old link is kept so the fields can be cleared before disconnect and close; with no
        // link, both calls are skipped.
        val old = gatt
        gatt = null
        writeCharacteristic = null
        readyDevice = null
        old?.disconnect()
        old?.close()
    }

    /** Reports the end of a connection: 0 when it had been ready, 2 when it never got there. */
    private fun lost(g: BluetoothGatt) {
        // Read before closeGatt(), because closeGatt() clears readyDevice.
        val wasReady = readyDevice != null
        closeGatt()
        // Example: a link that drops during service discovery reports 2, and one that drops after
        // onDescriptorWrite succeeded reports 0.
        onBtDeviceConnection(g.device, if (wasReady) 0 else 2)
    }

    private fun ready(g: BluetoothGatt) {
        // Set before the callback, so getConnectedDevice() already returns this device while the
        // manager handles status 1.
        readyDevice = g.device
        OtaLog.i(TAG, "ready ${g.device.address}")
        onBtDeviceConnection(g.device, 1)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Events from a link that closeGatt() has dropped are ignored.
            if (g !== gatt) return
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // A link counts as up only once services are found; if discovery cannot start, the
                // link is treated as lost.
                if (!g.discoverServices()) lost(g)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Reached on a disconnect, or on any status other than success.
                lost(g)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g !== gatt) return
            val service = g.getService(OTA_SERVICE_UUID)
            val write = service?.getCharacteristic(OTA_WRITE_UUID)
            val notify = service?.getCharacteristic(OTA_NOTIFY_UUID)
            // A failed discovery, a missing characteristic, or a refused local notification switch
            // all end the link, which then reports 2.
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || notify == null ||
                !g.setCharacteristicNotification(notify, true)) {
                OtaLog.w(TAG, "no OTA service on ${g.device.address}")
                lost(g)
                return
            }
            // Kept now, so sendDataToDevice can write from here on, even before ready().
            writeCharacteristic = write
            val config = notify.getDescriptor(CLIENT_CONFIG_UUID)
            @Suppress("DEPRECATION")
            if (config == null) {
                // With no configuration descriptor there is nothing to write, so the link is ready
                // at once; otherwise ready() waits for onDescriptorWrite.
                ready(g)
            } else if (!config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !g.writeDescriptor(config)) {
                // If the descriptor write cannot even be started, the link is dropped.
                lost(g)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only the notification switch of the current link decides between ready and lost.
            if (g !== gatt || descriptor.uuid != CLIENT_CONFIG_UUID) return
            // Success makes the link ready (status 1); any failure drops it, and it reports 2
            // because it never got ready.
            if (status == BluetoothGatt.GATT_SUCCESS) ready(g) else lost(g)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Passes the service and characteristic UUIDs, a success flag and the value, with an
            // empty array when the value is null.
            @Suppress("DEPRECATION")
            writeDataCallback.onBleResult(g.device, characteristic.service.uuid, characteristic.uuid,
                status == BluetoothGatt.GATT_SUCCESS, characteristic.value ?: ByteArray(0))
        }

        // The two-argument form is the one every API level calls (the newer form hands on to it).
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value
            // Only notifications from the current link's notify characteristic, with a value,
            // reach the OTA manager.
            if (g === gatt && characteristic.uuid == OTA_NOTIFY_UUID && value != null) {
                onReceiveDeviceData(g.device, value)
            }
        }
    }
}
