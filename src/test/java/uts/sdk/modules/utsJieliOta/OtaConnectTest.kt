package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothAdapter
import io.dcloud.uts.UTSAndroid
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FirmwareBuildServer
import stubs.JieliDevice

@RunWith(RobolectricTestRunner::class)
class OtaConnectTest : OtaTesting() {

    @Test
    fun initConnectsToTheDeviceAndReportsReady() {
        val device = JieliDevice(ADDRESS)
        val js = init(ADDRESS)
        val initCompleted = js.results.single()
        // The first result arrives before any idle: code is the string "1" and sessionId is the 7
        // that init() passes by default.
        assertEquals(listOf("onInitCompleted", "1", 7), listOf(initCompleted["status"], initCompleted["code"], initCompleted["sessionId"]))

        idle()
        // onOtaReady comes only after the connect and notification setup have run on the looper.
        assertEquals(listOf("onInitCompleted", "onOtaReady"), js.statuses)
        assertEquals(7, js.last("onOtaReady")["sessionId"])
        assertEquals(1, device.connections)
    }

    @Test
    fun initReportsBluetoothOffAMalformedAddressAndNoActivity() {
        JieliDevice(ADDRESS)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        // With Bluetooth off, init answers "-2". The adapter is turned back on next, so the short
        // address alone gives "-1".
        assertEquals("-2", init(ADDRESS).results.single()["code"])
        adapter.setEnabled(true)
        assertEquals("-1", init("12:34:56").results.single()["code"])
        UTSAndroid.setUniActivity(null)
        // With no host Activity left, init answers onError; the next test's @Before sets a new
        // one.
        assertEquals("onError", init(ADDRESS).results.single()["status"])
    }

    @Test
    fun createEncryptKeyGivesAKeyThatOnlyTheBuildServerCanRead() {
        val js = JsCallback()
        createEncryptKeyByJs(js)
        val result = js.results.single()
        // code is "1" and pubKeyVer is 3.
        assertEquals(listOf("1", 3), listOf(result["code"], result["pubKeyVer"]))
        val key = result["key"] as String
        // The key round-trips through UUID.fromString unchanged, so it is canonical lower-case
        // UUID text.
        assertEquals(key, UUID.fromString(key).toString())
        // The build server's RSA key unwraps encryptKey to the same key without dashes, as 32 hex
        // characters.
        assertEquals(key.replace("-", ""), String(FirmwareBuildServer.keyOf(result["encryptKey"] as String)))
    }

    @Test
    fun queryMandatoryUpdateAsksTheDevice() {
        // Before any initOTA, the query answers onError.
        val uninitialized = JsCallback().also { queryMandatoryUpdateByJs(it) }.results.single()
        assertEquals(listOf("onError", "OTA管理器未初始化"), listOf(uninitialized["status"], uninitialized["msg"]))

        val device = JieliDevice(ADDRESS, mandatory = true)
        ready(device)
        // The answer needs a round trip to the device, so it arrives only after idle().
        val mandatory = JsCallback().also { queryMandatoryUpdateByJs(it) }
        idle()
        assertEquals("onMandatoryUpgrade", mandatory.results.single()["status"])

        // Same connection, now with no mandatory update; the answer is noUpgradeNeeded with code
        // "0".
        device.mandatory = false
        val notNeeded = JsCallback().also { queryMandatoryUpdateByJs(it) }
        idle()
        assertEquals(listOf("noUpgradeNeeded", "0"), notNeeded.results.single().let { listOf(it["status"], it["code"]) })
    }

    @Test
    fun deInitStopsDeviceEventsReachingJs() {
        JieliDevice(ADDRESS)
        val js = init(ADDRESS)
        // deInit comes before the looper runs, so the pending connect events must not reach the
        // earlier callback.
        val done = JsCallback().also { deInitByJs(it) }.results.single()
        assertEquals("1", done["code"])
        idle()
        assertEquals(listOf("onInitCompleted"), js.statuses)

        val again = JsCallback().also { deInitByJs(it) }.results.single()
        // A second deInit still answers code "1", with the already-released message.
        assertEquals(listOf("1", "OTA管理器已释放"), listOf(again["code"], again["msg"]))
    }

    @Test
    fun reconnectMatchesAddressesUpToTheLastByte() {
        val context = RuntimeEnvironment.getApplication()
        val helper = ReConnectHelper(context, BleManager(context))
        assertTrue(helper.isMatchAddress(ADDRESS, ADDRESS))
        // No colons and lower case still match the same six bytes.
        assertTrue(helper.isMatchAddress(ADDRESS, "123456789abc"))
        // A last byte that differs still matches, while a differing fifth byte does not, and a
        // null address never matches.
        assertTrue(helper.isMatchAddress(ADDRESS, "12:34:56:78:9A:01"))
        assertFalse(helper.isMatchAddress(ADDRESS, "12:34:56:78:00:BC"))
        assertFalse(helper.isMatchAddress(null, ADDRESS))
    }
}
