package uts.sdk.modules.utsJieliOta

import io.dcloud.uts.UTSJSONObject

/**
 * 开始升级选项
 */
open class StartOTAOptionsJSONObject : UTSJSONObject() {

    /** 升级文件路径 */
    lateinit var filePath: String

    /** keyStr key 字符串 */
    var keyStr: String? = null
}
