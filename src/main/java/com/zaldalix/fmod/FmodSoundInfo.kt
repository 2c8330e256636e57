package com.zaldalix.fmod

/**
 * FSB文件信息数据类
 * 从C++层传递到Kotlin层的FSB文件信息
 *
 * @property lengthMs 总时长，单位：毫秒
 * @property numChannels 通道数
 */
data class FmodSoundInfo(
    val lengthMs: Int,      // 总时长（毫秒）
    val numChannels: Int    // 通道数
)
