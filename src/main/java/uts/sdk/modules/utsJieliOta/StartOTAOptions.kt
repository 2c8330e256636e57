package uts.sdk.modules.utsJieliOta

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 开始升级选项
 */
open class StartOTAOptions(
    /** 升级文件路径 */
    @JsonNotNull var filePath: String,

    /** keyStr key 字符串 */
    var keyStr: String? = null,
) : UTSObject() {

}
