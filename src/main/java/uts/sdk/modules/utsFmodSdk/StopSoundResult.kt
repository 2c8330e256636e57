/*
 * Result of stopSound, holding the errCode the controller returned.
 */
package uts.sdk.modules.utsFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StopSoundResult(
    @JsonNotNull
    var errCode: Number
) : UTSObject()
