/*
 * Result object returning the controller's playSound result as errCode.
 */
package uts.sdk.modules.zaldalixClientUniappFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PlaySoundResult(
  @JsonNotNull
  var errCode: Number
) : UTSObject()
