/*
 * Wraps interleaved 16-bit PCM in a 44-byte WAV header and measures its loudness. wav builds the
 * bytes in memory, and writeWav saves them to a file. peak finds the largest absolute sample,
 * which toDbfs can turn into decibels.
 */
package eu.lanlevik.waiter

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10

/** WAV container + loudness figures for 16-bit PCM. */
object Pcm {
    fun wav(pcm: ShortArray, length: Int, sampleRate: Int, channels: Int): ByteArray {
        // The length counts samples across all channels, at two bytes each, so 16000 mono samples
        // give 32000 data bytes and a 32044-byte result.
        val dataBytes = length * 2
        val b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size excludes the first 8 bytes: 44 minus 8 is 36, plus the data.
        b.put("RIFF".toByteArray(Charsets.US_ASCII)); b.putInt(36 + dataBytes); b.put("WAVE".toByteArray(Charsets.US_ASCII))
        b.put("fmt ".toByteArray(Charsets.US_ASCII)); b.putInt(16); b.putShort(1)
        b.putShort(channels.toShort()); b.putInt(sampleRate)
        // The byte rate and block align, so 16000 Hz stereo gives 64000 bytes per second and
        // 4-byte frames.
        b.putInt(sampleRate * channels * 2); b.putShort((channels * 2).toShort()); b.putShort(16)
        b.put("data".toByteArray(Charsets.US_ASCII)); b.putInt(dataBytes)
        // The short view begins at the buffer's current position, just past the header, and keeps
        // little-endian order.
        b.asShortBuffer().put(pcm, 0, length)
        return b.array()
    }

    /** PCM amplitude in dBFS (full scale = 0); anything below 1 reads as -96. */
    fun toDbfs(amplitude: Double): Double = if (amplitude < 1.0) -96.0 else 20.0 * log10(amplitude / 32767.0)

    fun writeWav(file: File, pcm: ShortArray, length: Int, sampleRate: Int, channels: Int) {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { it.write(wav(pcm, length, sampleRate, channels)) }
    }

    /** Max absolute sample over the first [length] samples. */
    fun peak(pcm: ShortArray, length: Int): Int {
        var max = 0
        for (i in 0 until length) {
            val a = abs(pcm[i].toInt())
            if (a > max) max = a
        }
        return max
    }
}
