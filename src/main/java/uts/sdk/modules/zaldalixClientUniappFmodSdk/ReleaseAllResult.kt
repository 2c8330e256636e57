/*
 * Result object for releaseAll, whose errCode is always 1 here.
 */
package uts.sdk.modules.zaldalixClientUniappFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ReleaseAllResult(
  @JsonNotNull
  var errCode: Number
) : UTSObject()
