/*
 * Result object returning the controller's stopSound result as errCode.
 */
package uts.sdk.modules.zaldalixClientUniappFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StopSoundResult(
  @JsonNotNull
  var errCode: Number
) : UTSObject()
