/*
 * Exposes the native sound controller to the JavaScript side. Each lambda forwards to one shared
 * EngineSoundController and wraps the outcome in a result object, and each ByJs function just
 * returns its lambda's result. initAll and releaseAll always report errCode 1, while playSound and
 * stopSound pass on the controller's return value, which is also 1.
 */
package uts.sdk.modules.utsFmodSdk

import com.zaldalix.fmod.EngineSoundController

/**
 * One instance is shared by every lambda below; because it is a var, reassigning it redirects all
 * later calls.
 */
var engineSoundController = EngineSoundController()


val initAll: () -> InitAllResult = {
    engineSoundController.initAll()
    InitAllResult(
        errCode = 1
    )
}


/**
 * The controller's List of FmodSoundInfo is stored unchanged in FsbInfo, which is typed Any.
 */
val loadFsbFile: (fsbFilePath: String, alias: String) -> LoadFsbFileResult = { fsbFilePath: String, alias: String ->
    var result = engineSoundController.loadFsbFile(fsbFilePath,alias)
    LoadFsbFileResult(
        FsbInfo = result
    )
}


/**
 * Unlike the controller's playSound, loop and volume have no defaults here, so callers pass all
 * five values; the start position is fixed at 0 ms inside the controller.
 */
val playSound: (alias: String, subSoundIndex: Number, subSoundPitch: Number, loop: Number, volume: Number) -> PlaySoundResult = { alias: String, subSoundIndex: Number, subSoundPitch: Number, loop: Number, volume: Number ->
    PlaySoundResult(
        errCode = engineSoundController.playSound(alias, subSoundIndex, subSoundPitch, loop, volume)
    )
}


val stopSound: (alias: String, subSoundIndex: Number) -> StopSoundResult = { alias: String, subSoundIndex: Number ->
    StopSoundResult(
        errCode = engineSoundController.stopSound(alias, subSoundIndex)
    )
}


val releaseAll: () -> ReleaseAllResult = {
    engineSoundController.releaseAll()
    ReleaseAllResult(
        errCode = 1
    )
}


fun initAllByJs(): InitAllResult {
    return initAll()
}

fun loadFsbFileByJs(fsbFilePath: String, alias: String): LoadFsbFileResult {
    return loadFsbFile(fsbFilePath, alias)
}

fun playSoundByJs(alias: String, subSoundIndex: Number, subSoundPitch: Number, loop: Number, volume: Number): PlaySoundResult {
    return playSound(alias, subSoundIndex, subSoundPitch, loop, volume)
}

fun stopSoundByJs(alias: String, subSoundIndex: Number): StopSoundResult {
    return stopSound(alias, subSoundIndex)
}

fun releaseAllByJs(): ReleaseAllResult {
    return releaseAll()
}
