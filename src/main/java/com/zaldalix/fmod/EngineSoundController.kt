package com.zaldalix.fmod

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException


class EngineSoundController {

    companion object {
        init {
            // Runs once, when the class is first initialized; every external method below depends
            // on this library being loaded.
            System.loadLibrary("fmod-player")
        }
    }

    // ================== Native 方法声明 ==================

    private external fun initNative()

    private external fun loadSoundFileNative(filePath: String, alias: String): Array<FmodSoundInfo>

    private external fun playSoundNative(
        alias: String,
        subSoundIndex: Int,
        startMs: Int,
        pitch: Float,        // 播放速度/音调控制
        loop: Int,           // 循环控制
        volume: Float        // 音量控制
    )

    private external fun stopNative(alias: String, subSoundIndex: Int)

    private external fun releaseAllNative()

    // ================== 公共方法 ==================

    /**
     * 初始化FMOD系统
     */
    fun initAll() {
        initNative()
    }

    /**
     * 加载FSB文件
     * @param filePath FSB文件路径
     * @param alias FSB文件别名
     * @return 加载结果
     */
    fun loadFsbFile(filePath: String, alias: String): List<FmodSoundInfo> {
        val fsbInfo = loadSoundFileNative(filePath, alias)
        return fsbInfo.toList()
    }

    /**
     * 播放指定FSB文件的子声音
     * @param alias FSB文件别名
     * @param subSoundIndex 子声音索引
     * @param subSoundPitch 播放速度/音调
     * @param loop 循环控制
     * @param volume 音量
     * @return 固定返回1
     */
    fun playSound(
        alias: String,
        subSoundIndex: Number,
        subSoundPitch: Number, // 播放速度/音调
        loop: Number = 0,
        volume: Number = 1.0f
    ): Number {
        // Number arguments are narrowed before the native call, so an index of 2.9 becomes 2. The
        // start position is always 0 ms.
        playSoundNative(
            alias,
            subSoundIndex.toInt(),
            0, // 起始位置（毫秒）
            subSoundPitch.toFloat(),
            loop.toInt(),
            volume.toFloat()
        )
        // Returns 1 whatever happened in native code.
        return 1
    }

    /**
     * 停止指定FSB文件的子声音
     * @param alias FSB文件别名
     * @param subSoundIndex 子声音索引
     * @return 固定返回1
     */
    fun stopSound(alias: String, subSoundIndex: Number): Number {
        stopNative(alias, subSoundIndex.toInt())
        return 1
    }

    /**
     * 释放所有FMOD资源
     */
    fun releaseAll() {
        releaseAllNative()
    }

    /**
     * 接收含扩展名的FSB文件名，将assets中的同名文件复制到缓存目录并获取完整路径
     * @param context Android Context实例
     * @param fileName 带扩展名的文件名
     * @return 缓存目录中同名文件的完整路径
     */
    @Throws(IOException::class)
    fun getFsbFilePathFromAssets(context: Context, fileName: String): String {
        // assets.open throws IOException for a missing asset, before any cache file is created.
        val assetManager = context.assets
        // 文件存放在缓存目录
        val targetDir = context.cacheDir
        val targetFile = File(targetDir, fileName)

        // 检查文件是否已存在（避免重复复制）
        if (targetFile.exists()) {
            return targetFile.absolutePath
        }

        // 从assets打开输入流，字节流方式读取
        try {
            assetManager.open(fileName).use { inputStream ->
                // 使用文件路径创建输出流
                FileOutputStream(targetFile).use { outputStream ->
                    // 使用Kotlin内置的拷贝函数
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: IOException) {
            // A partial copy is removed, so a later call copies again instead of returning it.
            targetFile.delete()
            throw e
        }

        return targetFile.absolutePath
    }

}
