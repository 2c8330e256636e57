/*
 * Result of playSound, holding the errCode the controller returned.
 */
package uts.sdk.modules.utsFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PlaySoundResult(
    @JsonNotNull
    var errCode: Number
) : UTSObject()
