/*
 * Starts the two WeChat callback activities as WeChat would and checks what the manifest declares
 * for them and what they do. Both must be exported and use the translucent theme, finish during
 * creation, and log exactly one line that carries errcode -2. The pay activity must also set
 * RESULT_CANCELED.
 */
package com.zaldalix.uniapp.wxapi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.zaldalix.uniapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WeChatCallbackTest {

    /** Starts the activity as WeChat does: by explicit component, the result in the intent. */
    private fun startFromWeChat(className: String, tag: String): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent().setComponent(ComponentName(app.packageName, className))
            .putExtra("_wxapi_baseresp_errcode", -2)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // Exported is needed because WeChat starts the activity from another app.
        assertTrue(info.exported)
        assertEquals(R.style.DCloudTranslucentTheme, info.theme)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
        assertTrue(activity.isFinishing)
        // single() also checks that the tag holds exactly one log line.
        assertTrue(ShadowLog.getLogsForTag(tag).single().msg.contains("_wxapi_baseresp_errcode=-2"))
        return activity
    }

    @Test
    fun signInOrShareResultIsTakenAndTheActivityFinishes() {
        startFromWeChat("com.zaldalix.uniapp.wxapi.WXEntryActivity", "WXCallback")
    }

    @Test
    fun payResultIsAnsweredUnpaid() {
        val activity = startFromWeChat("com.zaldalix.uniapp.wxapi.WXPayEntryActivity", "WXPayCallback")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
