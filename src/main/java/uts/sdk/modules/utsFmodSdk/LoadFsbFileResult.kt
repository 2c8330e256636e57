/*
 * Result of loadFsbFile, carrying the loaded sound info list as FsbInfo.
 */
package uts.sdk.modules.utsFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LoadFsbFileResult(
    @JsonNotNull
    var FsbInfo: Any
) : UTSObject()
