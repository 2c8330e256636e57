/*
 * Tests the FMOD plugin on FSB5 banks that it builds itself. sample() packs one sample header and
 * bank() writes a bank file with a given version in front of those headers. The tests load banks
 * through both entry points, utsFmodSdk and zaldalixClientUniappFmodSdk, and compare the
 * FmodSoundInfo list the loader derives. They also show that a bank that cannot be read gives an
 * empty list, and that a bank in the assets is copied to the cache before loading.
 */
package com.zaldalix.fmod

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.utsFmodSdk.initAllByJs
import uts.sdk.modules.utsFmodSdk.loadFsbFileByJs
import uts.sdk.modules.utsFmodSdk.playSoundByJs
import uts.sdk.modules.utsFmodSdk.releaseAllByJs
import uts.sdk.modules.utsFmodSdk.stopSoundByJs
import uts.sdk.modules.zaldalixClientUniappFmodSdk.LoadFsbFileResult as ClientLoadResult

@RunWith(RobolectricTestRunner::class)
class FmodPluginTest {
    @get:Rule val folder = TemporaryFolder()

    /** One sample header: frequency index, channels index, sample count and optional chunk data. */
    private fun sample(frequency: Int, channels: Int, samples: Long, chunk: ByteArray? = null): ByteArray {
        // Bit 0 says a chunk follows, bits 1 up take the frequency index, bits 5 up the channels
        // index, and bits 34 up the sample count. Example: sample(8, 1, 88200) gives 16 or 32 or
        // (88200 shl 34).
        val word = (if (chunk != null) 1L else 0L) or (frequency.toLong() shl 1) or (channels.toLong() shl 5) or (samples shl 34)
        // Eight bytes for the word, plus a four-byte length and the chunk bytes when there is a
        // chunk; a six-byte chunk gives 18 bytes.
        val out = ByteBuffer.allocate(8 + (chunk?.let { it.size + 4 } ?: 0)).order(ByteOrder.LITTLE_ENDIAN).putLong(word)
        // The chunk length is written shifted left by one, so a six-byte chunk writes 12 and then
        // its six bytes.
        chunk?.let { out.putInt(it.size shl 1).put(it) }
        return out.array()
    }

    private fun bank(version: Int, vararg samples: ByteArray): String {
        val headers = samples.fold(ByteArray(0)) { all, one -> all + one }
        // The sample headers start at 0x40 for version 0 and at 0x3C for other versions; 16 zero
        // bytes follow them.
        val out = ByteBuffer.allocate((if (version == 0) 0x40 else 0x3C) + headers.size + 16).order(ByteOrder.LITTLE_ENDIAN)
        out.put("FSB5".toByteArray()).putInt(version).putInt(samples.size).putInt(headers.size).putInt(0).putInt(16).putInt(15)
        // Moves from the end of the fields just written to the header offset; the bytes in between
        // stay zero.
        out.position(if (version == 0) 0x40 else 0x3C)
        out.put(headers)
        return folder.newFile().apply { writeBytes(out.array()) }.path
    }

    private fun infos(result: Any) = result as List<*>

    @Test
    fun playsTheSubSoundsOfABank() {
        val path = bank(1, sample(8, 1, 88200), sample(5, 0, 11025))
        assertEquals(1, initAllByJs().errCode)
        // One FmodSoundInfo per sample, in bank order, each derived from that sample's header.
        assertEquals(listOf(FmodSoundInfo(2000, 2), FmodSoundInfo(500, 1)), infos(loadFsbFileByJs(path, "ui").FsbInfo))
        // Sub-sound 1 of the bank named "ui"; the test expects errCode 1 from each call.
        assertEquals(1, playSoundByJs("ui", 1, 1.0, 0, 0.8).errCode)
        assertEquals(1, stopSoundByJs("ui", 1).errCode)
        assertEquals(1, releaseAllByJs().errCode)
    }

    @Test
    fun secondPluginNameReadsVersionZeroBanksAndSkipsChunks() {
        // The first sample has a chunk, so the reader must skip 4 plus 6 bytes to reach the second
        // header; the version 0 offset 0x40 is checked too.
        val path = bank(0, sample(9, 2, 24000, ByteArray(6) { 7 }), sample(1, 3, 12000))
        uts.sdk.modules.zaldalixClientUniappFmodSdk.initAllByJs()
        val loaded: ClientLoadResult = uts.sdk.modules.zaldalixClientUniappFmodSdk.loadFsbFileByJs(path, "fx")
        assertEquals(listOf(FmodSoundInfo(500, 6), FmodSoundInfo(1500, 8)), infos(loaded.FsbInfo))
        // The client entry point takes plain Int values where the other one takes doubles.
        assertEquals(1, uts.sdk.modules.zaldalixClientUniappFmodSdk.playSoundByJs("fx", 0, 1, 1, 1).errCode)
        assertEquals(1, uts.sdk.modules.zaldalixClientUniappFmodSdk.stopSoundByJs("fx", 0).errCode)
        assertEquals(1, uts.sdk.modules.zaldalixClientUniappFmodSdk.releaseAllByJs().errCode)
    }

    @Test
    fun unreadableBanksGiveNoSounds() {
        // Sixty-four bytes of 1, so the file does not begin with "FSB5".
        val notFsb = folder.newFile().apply { writeBytes(ByteArray(64) { 1 }) }.path
        // Cut to 0x40 bytes: for version 1 the headers start at 0x3C, so only 4 of the 8 header
        // bytes remain.
        val truncated = File(bank(1, sample(8, 1, 100))).apply { writeBytes(readBytes().copyOf(0x40)) }.path
        for (path in listOf(notFsb, truncated, folder.root.path + "/missing.fsb")) {
            // The path is the assertion message, so a failure shows which of the three cases
            // broke.
            assertEquals(path, emptyList<Any>(), infos(loadFsbFileByJs(path, "bad").FsbInfo))
        }
    }

    @Test
    fun copiesABankFromTheAppsAssetsToTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val controller = EngineSoundController()
        // Copies the asset into cacheDir under its own name and returns that path.
        val path = controller.getFsbFilePathFromAssets(context, "click.fsb")
        assertEquals(File(context.cacheDir, "click.fsb").path, path)
        assertArrayEquals(context.assets.open("click.fsb").readBytes(), File(path).readBytes())
        assertEquals(listOf(FmodSoundInfo(1000, 2)), controller.loadFsbFile(path, "click"))

        assertThrows(IOException::class.java) { controller.getFsbFilePathFromAssets(context, "missing.fsb") }
        // A missing asset throws and leaves no empty file in the cache.
        assertFalse(File(context.cacheDir, "missing.fsb").exists())
    }
}
