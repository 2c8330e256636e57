/*
 * Result object carrying loadFsbFile's untyped return value as FsbInfo.
 */
package uts.sdk.modules.zaldalixClientUniappFmodSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LoadFsbFileResult(
  @JsonNotNull
  var FsbInfo: Any
) : UTSObject()
