/*
 * Sends OTA log lines to the uts console under one fixed prefix and discards debug output.
 * Progress is printed only at 20% steps per phase, using one shared last-key field that
 * resetProgress clears.
 */
package uts.sdk.modules.utsJieliOta

import io.dcloud.uts.console

/**
 * OTA 日志：只打印关键流程，进度按 20% 档位打印。
 */
object OtaLog {
    const val OTA_VERBOSE = true
    /** 底层 BLE 每包回执开关 */
    const val BLE_VERBOSE = false

    private const val PREFIX = "JieliOTA"
    /**
     * Shared by all callers; without resetProgress between runs, a new run's first matching bucket
     * is suppressed.
     */
    private var lastProgressKey: String? = null

    fun i(tag: String, msg: String) {
        console.log(PREFIX, tag, msg)
    }

    fun w(tag: String, msg: String) {
        console.log(PREFIX, tag, "[WARN] $msg")
    }

    fun e(tag: String, msg: String, err: Throwable? = null) {
        if (err != null) {
            console.error(PREFIX, tag, msg, err)
        } else {
            console.error(PREFIX, tag, msg)
        }
    }

    /** 调试日志（当前不输出） */
    fun d(tag: String, msg: String) {
    }

    /**
     * 进度仅 20% 档位及完成时打印（同阶段同档不重复）
     */
    fun progress(tag: String, type: Int, value: Float) {
        var pct = value
        // Values up to 1 are treated as fractions, so 0.5 and 50 both mean 50%.
        if (pct <= 1f) {
            pct *= 100f
        }
        // Example: 57.3 gives bucket 40, and 99.6 gives 100.
        val bucket = if (pct >= 99.5f) 100 else ((pct / 20f).toInt()) * 20
        val key = "$type-$bucket"
        // Bucket 100 always prints, even when repeated.
        if (key == lastProgressKey && bucket < 100) {
            return
        }
        lastProgressKey = key
        val pctStr = String.format("%.1f", pct)
        i(tag, "onProgress phase=$type ${pctStr}%")
    }

    /** 清空档位状态 */
    fun resetProgress() {
        lastProgressKey = null
    }
}
