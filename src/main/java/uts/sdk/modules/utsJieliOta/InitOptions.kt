package uts.sdk.modules.utsJieliOta

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// ============================================================================
// 类型定义：初始化参数
// ============================================================================

open class InitOptions(
  /// 蓝牙 MAC 地址
  @JsonNotNull
  open var deviceAddress: String,

  /// 会话标识，可选
  open var sessionId: Number? = null,

  /// 设备名称，可选
  open var deviceName: String? = null,
) : UTSObject()
