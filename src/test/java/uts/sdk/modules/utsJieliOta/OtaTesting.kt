package uts.sdk.modules.utsJieliOta

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.time.Duration
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.JieliDevice

const val ADDRESS = "12:34:56:78:9A:BC"

/** A JS function: records every result the plugin hands it. */
class JsCallback : UTSCallback() {
    val results = mutableListOf<UTSJSONObject>()

    override fun invoke(vararg args: Any?): Any? = results.add(args[0] as UTSJSONObject)

    val statuses get() = results.map { it["status"] }

    fun last(status: String) = results.last { it["status"] == status }
}

/** The host's part: an Activity for the plugin, and a clean plugin state for each test. */
abstract class OtaTesting {
    @Before
    fun hostActivity() {
        deInitByJs(null)
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /** Runs what the main looper has due within the next time, posted answers included. */
    fun idle(time: Duration = Duration.ofSeconds(1)) = shadowOf(Looper.getMainLooper()).idleFor(time)

    fun init(address: String, sessionId: Number? = 7, js: JsCallback = JsCallback()): JsCallback {
        initOTAByJs(InitOptionsJSONObject().apply { deviceAddress = address; this.sessionId = sessionId }, js)
        return js
    }

    /** initOTA until the device is ready. */
    fun ready(device: JieliDevice): JsCallback = init(device.address).also { idle() }
}
