// A short example that does the uni-app host's part, run by Robolectric (see README for the
// command): it hands an Activity to the runtime, puts the Jieli device stand-in at a MAC address,
// calls the plugins as a JS page would, starts the WeChat activities as WeChat would, and prints
// every result and event as a line. Inputs: -Dfsb=<FSB5 bank> -Dimage=<plain firmware image>.
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.FirmwareBuildServer
import stubs.JieliDevice
import uts.sdk.modules.utsFmodSdk.initAllByJs
import uts.sdk.modules.utsFmodSdk.loadFsbFileByJs
import uts.sdk.modules.utsFmodSdk.playSoundByJs
import uts.sdk.modules.utsFmodSdk.releaseAllByJs
import uts.sdk.modules.utsFmodSdk.stopSoundByJs
import uts.sdk.modules.utsJieliOta.InitOptionsJSONObject
import uts.sdk.modules.utsJieliOta.StartOTAOptionsJSONObject
import uts.sdk.modules.utsJieliOta.createEncryptKeyByJs
import uts.sdk.modules.utsJieliOta.deInitByJs
import uts.sdk.modules.utsJieliOta.initOTAByJs
import uts.sdk.modules.utsJieliOta.startOTAByJs

@RunWith(RobolectricTestRunner::class)
class UniAppExample {

    /** A JS function that prints what it gets; the last result is kept. */
    private class Printing(val name: String) : UTSCallback() {
        var last: UTSJSONObject? = null

        override fun invoke(vararg args: Any?): Any? {
            // Each plugin result is one UTSJSONObject as the first argument; anything else fails
            // the cast.
            last = args[0] as UTSJSONObject
            println("$name: $last")
            return null
        }
    }

    private fun sha256(bytes: ByteArray?) =
        bytes?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } }

    @Test
    fun run() {
        // Both inputs are required; without one, error() ends the run before any plugin is called.
        val fsb = System.getProperty("fsb") ?: error("give the FSB5 bank as -Dfsb=<path>")
        val image = File(System.getProperty("image") ?: error("give the firmware image as -Dimage=<path>")).readBytes()
        // The main looper is paused, so anything posted only runs when idleFor moves its clock on.
        val mainLooper = shadowOf(Looper.getMainLooper())
        // The plugins take their Context from the host Activity, so it is set before the first
        // call.
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())

        // Each FMOD call prints its errCode; the later calls find the bank by the name "bank" that
        // loadFsbFile gives it.
        println("FMOD initAll: errCode=${initAllByJs().errCode}")
        println("FMOD loadFsbFile: ${loadFsbFileByJs(fsb, "bank").FsbInfo}")
        println("FMOD playSound: errCode=${playSoundByJs("bank", 0, 1.0, 0, 1.0).errCode}")
        println("FMOD stopSound: errCode=${stopSoundByJs("bank", 0).errCode}")
        println("FMOD releaseAll: errCode=${releaseAllByJs().errCode}")

        val device = JieliDevice("12:34:56:78:9A:BC")
        // Every event of this OTA session, ready and upgrade progress included, goes to this one
        // Printing callback.
        initOTAByJs(InitOptionsJSONObject().apply { deviceAddress = device.address; sessionId = 1 }, Printing("OTA event"))
        // One second lets the connect, service discovery and notification setup run, so the device
        // is ready before startOTA.
        mainLooper.idleFor(Duration.ofSeconds(1))
        // The result holds encryptKey, the key wrapped for the build server.
        val key = Printing("OTA createEncryptKey").also { createEncryptKeyByJs(it) }.last!!
        // The build server unwraps the AES key from encryptKey and encrypts the image with it, as
        // the file the app would download.
        val firmware = FirmwareBuildServer.writeFirmware(key["encryptKey"] as String, image, File.createTempFile("firmware", ".ufw"))
        // No keyStr is given, so the plugin decrypts with the key it created just now.
        startOTAByJs(StartOTAOptionsJSONObject().apply { filePath = firmware.path })
        // Five seconds of looper time let the whole transfer run, with its progress events.
        mainLooper.idleFor(Duration.ofSeconds(5))
        deInitByJs(Printing("OTA deInit"))
        // Equal sizes and hashes on these two lines show that the device received exactly the
        // plain image.
        println("OTA image given:    ${image.size} bytes, SHA-256 ${sha256(image)}")
        println("OTA image received: ${device.image?.size} bytes, SHA-256 ${sha256(device.image)}")

        val app = RuntimeEnvironment.getApplication()
        for (name in listOf("WXEntryActivity", "WXPayEntryActivity")) {
            // WeChat starts these activities by explicit component, with its response in the
            // extras; errcode 0 is passed here.
            val intent = Intent().setComponent(ComponentName(app.packageName, "com.zaldalix.uniapp.wxapi.$name"))
                .putExtra("_wxapi_baseresp_errcode", 0)
            // The !! fails if the manifest does not declare the activity.
            val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
            // The class is loaded by the name the manifest declares, so the declared class is the
            // one that runs.
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
            // The pay stub sets RESULT_CANCELED; the other activity sets no result, so it prints
            // RESULT_CANCELED too.
            val result = if (shadowOf(activity).resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"
            // The stubs log under WXCallback or WXPayCallback; last throws if neither has logged.
            println("WeChat $name: ${ShadowLog.getLogs().last { it.tag.startsWith("WX") }.msg}; finished=${activity.isFinishing}, result=$result")
        }
    }
}
