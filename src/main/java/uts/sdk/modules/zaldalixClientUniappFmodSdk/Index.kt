/*
 * Exposes one shared EngineSoundController to script callers through lambda values and matching
 * ByJs functions. Each function forwards its arguments to the controller and wraps the outcome in
 * a UTSObject result class. Load, play and stop results come from the controller. Init and release
 * return the constant 1.
 */
package uts.sdk.modules.zaldalixClientUniappFmodSdk

import com.zaldalix.fmod.EngineSoundController

/**
 * All functions use this single instance, so whatever state it holds persists between calls.
 */
var engineSoundController = EngineSoundController()

val initAll = fun(): InitAllResult { 
	engineSoundController.initAll()
	// The 1 is fixed and does not reflect how initAll went.
	return InitAllResult(1);
}

val loadFsbFile = fun(fsbFilePath:String,alias:String) : LoadFsbFileResult{
	var result = engineSoundController.loadFsbFile(fsbFilePath,alias)
	return LoadFsbFileResult(result);
}
/// <param name="alias">集合名称</param>
/// <param name="subSoundIndex">分组索引</param>
/// <param name="subSoundPitch">音速</param>
/// <param name="loop">循环标志</param>
/// <param name="volume">音量</param>
val playSound = fun(alias:String,subSoundIndex:Number,subSoundPitch:Number,loop:Number,volume:Number) : PlaySoundResult{
	// Numbers pass through unchanged; no range or type check happens here.
	var result = engineSoundController.playSound(alias,subSoundIndex,subSoundPitch,loop,volume)
	return PlaySoundResult(result);
}

val stopSound = fun(alias:String,subSoundIndex:Number) : StopSoundResult{
	var result = engineSoundController.stopSound(alias,subSoundIndex)
	return StopSoundResult(result);
}

val releaseAll = fun() : ReleaseAllResult{
	engineSoundController.releaseAll()
	return ReleaseAllResult(1);
}

/**
 * js执行方法
 */
fun initAllByJs(): InitAllResult {
	// Each ByJs function only forwards to its lambda above.
	return initAll()
}

fun loadFsbFileByJs(fsbFilePath:String,alias:String): LoadFsbFileResult {
	return loadFsbFile(fsbFilePath,alias)
}

fun playSoundByJs(alias: String, subSoundIndex: Number, subSoundPitch: Number, loop: Number, volume: Number): PlaySoundResult {
	return playSound(alias,subSoundIndex,subSoundPitch,loop,volume)
}

fun stopSoundByJs(alias: String, subSoundIndex: Number): StopSoundResult {
	return stopSound(alias,subSoundIndex)
}
fun releaseAllByJs(): ReleaseAllResult {
	return releaseAll()
}
