// Stand-in for the uni-app runtime's Android bridge and JS callback type (io.dcloud.uts), which the
// host provides and no registry serves.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    private var uniActivity: Activity? = null

    /** Called by the host with the Activity its pages run in. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity
}

/** A JS function handed to a plugin; fnJS caches the native function made from it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
