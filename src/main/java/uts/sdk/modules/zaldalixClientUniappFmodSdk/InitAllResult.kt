/*
 * Result object returning a numeric errCode, marked non-null for JSON.
 */
package uts.sdk.modules.zaldalixClientUniappFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InitAllResult(
  @JsonNotNull
  var errCode: Number
) : UTSObject()
