/*
 * Result of releaseAll, holding an errCode that is marked @JsonNotNull.
 */
package uts.sdk.modules.utsFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ReleaseAllResult(
    @JsonNotNull
    var errCode: Number
) : UTSObject()
