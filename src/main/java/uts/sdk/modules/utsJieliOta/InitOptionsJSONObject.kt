/*
 * Holds the init options as received from JavaScript, before initOTAByJs copies them into
 * InitOptions.
 */
package uts.sdk.modules.utsJieliOta

import io.dcloud.uts.UTSJSONObject

open class InitOptionsJSONObject : UTSJSONObject() {
  /// 蓝牙 MAC 地址
  open lateinit var deviceAddress: String

  /// 会话标识，可选
  open var sessionId: Number? = null

  /// 设备名称，可选
  open var deviceName: String? = null
}
