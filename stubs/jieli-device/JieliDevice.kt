// Stand-in for a Jieli BLE device that takes firmware over the air (test scope), built on
// Robolectric's Bluetooth shadows. At its MAC address it offers the OTA GATT service (ae00: write
// ae01, notify ae02), connects after connectGatt, and answers the OTA SDK stand-in's frames (see
// BluetoothOTAManager) on the notify characteristic through the main looper. It keeps the last image
// it checked. A single-bank device reboots into its OTA loader at a new address before it takes an
// image, advertising the OTA flag and its old address.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.jieli.jl_bt_ota.BluetoothOTAManager.CMD_CANCEL
import com.jieli.jl_bt_ota.BluetoothOTAManager.CMD_DATA
import com.jieli.jl_bt_ota.BluetoothOTAManager.CMD_END
import com.jieli.jl_bt_ota.BluetoothOTAManager.CMD_REBOOT
import com.jieli.jl_bt_ota.BluetoothOTAManager.CMD_START
import com.jieli.jl_bt_ota.BluetoothOTAManager.CMD_TARGET_INFO
import com.jieli.jl_bt_ota.BluetoothOTAManager.FLAG_LOADER
import com.jieli.jl_bt_ota.BluetoothOTAManager.FLAG_MANDATORY
import com.jieli.jl_bt_ota.BluetoothOTAManager.FLAG_SINGLE_BANK
import com.jieli.jl_bt_ota.constant.JL_Constant
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JieliDevice(
    address: String,
    var mandatory: Boolean = false,
    var singleBank: Boolean = false,
    var version: Int = 1,
    var name: String = "JL-OTA",
) {
    var address = address
        private set

    /** The last image the device received whole and checked. */
    var image: ByteArray? = null
        private set

    /** GATT connections made to the device, at any of its addresses. */
    var connections = 0
        private set

    /** DATA frame number failAtBlock (from 0) is answered with status failStatus. */
    var failAtBlock = -1
    var failStatus = 5

    private val manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!
    private val adapter: BluetoothAdapter = manager.adapter
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var loader = false
    private var received: ByteArrayOutputStream? = null
    private var expected = 0
    private var blocks = 0

    init {
        shadowOf(adapter).setEnabled(true)
        attach()
    }

    val device: BluetoothDevice get() = adapter.getRemoteDevice(address)

    private fun attach() = shadowOf(device).setGattConnectionInterceptor { offerService(it) }

    private fun offerService(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val service = BluetoothGattService(uuid("ae00"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(uuid("ae01"),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(uuid("ae02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        // Sits between the GATT and the app's callback to see what the app writes.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                @Suppress("DEPRECATION")
                val frame = c.value.clone()
                val reply = answer(frame)
                main.post {
                    if (gatt === g && shadow.isConnected) {
                        @Suppress("DEPRECATION")
                        notify.value = reply
                        app.onCharacteristicChanged(g, notify, reply)
                    }
                }
                if (frame[0].toInt() == CMD_REBOOT) main.post { reboot() }
            }
        })
        connections++
        gatt = g
        main.post { shadow.notifyConnection(address) }
    }

    /** The answer frame to one command frame. */
    private fun answer(frame: ByteArray): ByteArray {
        val command = frame[0].toInt()
        var status = 0
        var payload = ByteArray(0)
        when (command) {
            CMD_TARGET_INFO -> {
                val flags = (if (mandatory) FLAG_MANDATORY else 0) or (if (singleBank) FLAG_SINGLE_BANK else 0) or
                    (if (loader) FLAG_LOADER else 0)
                payload = byteArrayOf(flags.toByte(), (version shr 8).toByte(), version.toByte()) + name.toByteArray()
            }
            CMD_START -> {
                expected = ByteBuffer.wrap(frame, 1, 4).int
                received = ByteArrayOutputStream()
                blocks = 0
            }
            CMD_DATA -> if (blocks++ == failAtBlock) status = failStatus else received?.write(frame, 1, frame.size - 1)
            CMD_END -> {
                val data = received?.toByteArray()
                val crc = CRC32().apply { data?.let { update(it) } }.value.toInt()
                if (data == null || data.size != expected || crc != ByteBuffer.wrap(frame, 1, 4).int) {
                    status = 2
                } else {
                    image = data
                    version++
                    loader = false
                }
                received = null
            }
            CMD_CANCEL -> received = null
            CMD_REBOOT -> {}
            else -> status = 3
        }
        return byteArrayOf((command or 0x80).toByte(), status.toByte()) + payload
    }

    /** Drops the link, as a device that goes out of range. */
    fun drop(at: String = address) {
        val g = gatt
        gatt = null
        g?.let { shadowOf(it).notifyDisconnection(at) }
    }

    /** Reboots into the OTA loader at a new address: advertises the old one, then drops the link. */
    fun reboot() {
        val old = address
        shadowOf(device).setGattConnectionInterceptor(null)
        address = "%02X".format(address.substring(0, 2).toInt(16) xor 0x40) + address.substring(2)
        loader = true
        attach()
        advertise(old)
        drop(old)
    }

    /** Lets a scan find the device at its address; with oldAddress, as an OTA broadcast naming it. */
    fun advertise(oldAddress: String? = null) {
        var record = byteArrayOf(2, 0x01, 0x06)
        if (oldAddress != null) {
            val data = JL_Constant.OTA_IDENTIFY.toByteArray() + 1 +
                oldAddress.split(":").map { it.toInt(16).toByte() }
            record += byteArrayOf((data.size + 1).toByte(), 0xFF.toByte()) + data
        }
        @Suppress("DEPRECATION")
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }

    /** Makes the system hold a GATT connection to the device, as another app's would. */
    fun connectToSystem() =
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
