package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothAdapter
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FirmwareBuildServer
import stubs.JieliDevice

@RunWith(RobolectricTestRunner::class)
class OtaUpgradeTest : OtaTesting() {
    @get:Rule val folder = TemporaryFolder()

    /**
     * 1000 bytes, not a multiple of 16, which AES/OFB without padding encrypts byte for byte.
     */
    private val image = ByteArray(1000) { (it * 7).toByte() }

    /** createEncryptKey, then the build server's firmware file for its encryptKey; returns key and file. */
    private fun firmwareFromServer(): Pair<String, String> {
        val key = JsCallback().also { createEncryptKeyByJs(it) }.results.single()
        val file = FirmwareBuildServer.writeFirmware(key["encryptKey"] as String, image, folder.newFile())
        // Returns the plain key and the firmware file's path.
        return key["key"] as String to file.path
    }

    private fun start(filePath: String, key: String? = null) =
        startOTAByJs(StartOTAOptionsJSONObject().apply { this.filePath = filePath; keyStr = key })

    private fun assertUpgraded(js: JsCallback, device: JieliDevice) {
        // Progress values must not fall, and the last one must be exactly 100.
        val progress = js.results.filter { it["status"] == "onProgress" }.map { (it["v"] as Number).toDouble() }
        assertEquals(progress.sorted(), progress)
        assertEquals(100.0, progress.last(), 0.0)
        // indexOf gives -1 for a missing status, so this needs onStartOTA to be present and to
        // come before the first onProgress.
        assertTrue(js.statuses.indexOf("onStartOTA") in 0 until js.statuses.indexOf("onProgress"))
        assertEquals("onStopOTA", js.statuses.last())
        assertArrayEquals(image, device.image)
    }

    @Test
    fun startOTAWithAKeyStrSendsTheDecryptedImage() {
        val device = JieliDevice(ADDRESS)
        val js = ready(device)
        val (key, file) = firmwareFromServer()
        // A second key is created after the file, so only keyStr can make the older key decrypt
        // it.
        firmwareFromServer() // a newer key; keyStr brings back the one the file was made for
        start(file, key)
        idle()
        assertUpgraded(js, device)
    }

    @Test
    fun startOTAWithoutAKeyStrUsesTheCreatedKey() {
        val device = JieliDevice(ADDRESS)
        val js = ready(device)
        start(firmwareFromServer().second)
        idle()
        assertUpgraded(js, device)
    }

    @Test
    fun startOTAReportsNotReadyAndUndecryptableFirmware() {
        JieliDevice(ADDRESS)
        val js = init(ADDRESS)
        // The plain image, not encrypted, so no key can decrypt it.
        val file = folder.newFile().apply { writeBytes(image) }.path
        start(file)
        // startOTA before idle() finds the device not yet ready and answers onError.
        assertEquals("设备未就绪，请等待蓝牙连接完成", js.last("onError")["msg"])
        idle()
        // A plain file with no keyStr, an empty file with a short key string, and a missing file
        // all give the same decrypt-failure message.
        for ((path, key) in listOf(file to null, folder.newFile().path to "0f5c", "/missing.ufw" to "0f5c")) {
            js.results.clear()
            start(path, key)
            assertEquals("解密固件文件失败", js.results.single()["msg"])
        }
    }

    @Test
    fun aDeviceErrorMidTransferReachesJs() {
        val device = JieliDevice(ADDRESS).apply { failAtBlock = 3 }
        val js = ready(device)
        start(firmwareFromServer().second)
        idle()
        val error = js.results.last()
        // The last event is onError with subCode 5, with no onStopOTA, and the device keeps no
        // image.
        assertEquals(listOf("onError", 5), listOf(error["status"], error["subCode"]))
        assertTrue("onStopOTA" !in js.statuses)
        assertNull(device.image)
    }

    @Test
    fun cancelOTAMidTransferStopsTheUpgrade() {
        val device = JieliDevice(ADDRESS)
        val js = ready(device)
        start(firmwareFromServer().second)
        // Tasks run one at a time until the first onProgress, so the cancel lands during the
        // transfer.
        while ("onProgress" !in js.statuses) shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        cancelOTAByJs()
        idle()
        assertEquals("onCancelOTA", js.statuses.last())
        assertTrue("onStopOTA" !in js.statuses)
        assertNull(device.image)
    }

    @Test
    fun aSingleBankDeviceRebootsIsFoundByItsBroadcastAndTakesTheImage() {
        val device = JieliDevice(ADDRESS, singleBank = true)
        val js = ready(device)
        start(firmwareFromServer().second)
        idle(Duration.ofSeconds(2))
        // onNeedReconnect carries the old address. The device now has a new address and was
        // connected twice, yet the upgrade still completes.
        assertEquals(ADDRESS, js.last("onNeedReconnect")["msg"])
        assertNotEquals(ADDRESS, device.address)
        assertEquals(2, device.connections)
        assertUpgraded(js, device)
    }

    /** reconnectOTA after the device was left so: connected again through BleManager. */
    private fun assertReconnects(leave: JieliDevice.() -> Unit) {
        val device = JieliDevice(ADDRESS)
        ready(device)
        device.leave()
        reconnectOTAByJs(ADDRESS)
        idle()
        assertEquals(2, device.connections)
    }

    @Test
    fun reconnectOTAFindsADroppedDeviceByScanningForItsAddress() = assertReconnects { drop(); advertise() }

    @Test
    fun reconnectOTAFindsARebootedDeviceByTheOldAddressInItsBroadcast() = assertReconnects { reboot() }

    @Test
    fun reconnectOTAConnectsAtOnceToADeviceTheSystemHasConnected() = assertReconnects { drop(); connectToSystem() }

    @Test
    fun reconnectOTAGivesUpAfterThreeScans() {
        val device = JieliDevice(ADDRESS)
        ready(device)
        device.drop()
        reconnectOTAByJs(ADDRESS)
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // Each scan lasts 20 s, with 3 s between them.
        val scanning = listOf(10L, 11, 9, 14, 6, 17, 23).map { idle(Duration.ofSeconds(it)); scanner.activeScans.isNotEmpty() }
        // Scans run from 0 to 20 s, 23 to 43 s and 46 to 66 s. The checks fall at 10, 21, 30, 44,
        // 50, 67 and 90 s, which gives scan, gap, scan, gap, scan, then nothing.
        assertEquals(listOf(true, false, true, false, true, false, false), scanning)
        device.advertise()
        idle(Duration.ofSeconds(30))
        // After the third scan the helper gives up, so an advert 30 s later brings no second
        // connection.
        assertEquals(1, device.connections)
    }
}
