package eu.lanlevik.waiter

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.min

/**
 * Запись с микрофона через AudioRecord.
 * Все сэмплы отдаются в общем формате 16 кГц mono.
 */
class MicRecorder private constructor(
    private val record: AudioRecord,
    /** число каналов источника (1 или 2) — дальше всё сводится в mono */
    val channels: Int,
    /** размер чанка записи в кадрах */
    private val chunkFrames: Int,
    /** понятное пользователю имя устройства — для экрана и отчёта */
    val name: String,
) {
    /**
     * Holds one chunk of interleaved samples. readMono never asks for more than chunkFrames
     * frames, so this buffer is never overrun.
     */
    private val raw = ShortArray(chunkFrames * channels)

    /** Какие микрофоны видит система. */
    class Mics(val builtin: AudioDeviceInfo?, val usb: AudioDeviceInfo?)

    private fun start() {
        record.startRecording()
        // startRecording can return without the recording actually starting. Throwing here makes
        // openPreferred release this recorder and try the next microphone.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            throw IllegalStateException("запись не началась (recordingState=${record.recordingState})")
        }
    }

    /**
     * Прочитать очередную порцию в mono, не больше [frames] кадров.
     * @return сколько кадров mono положено в [dst] с позиции [offset]
     */
    fun readMono(dst: ShortArray, offset: Int, frames: Int): Int {
        val n = min(frames, chunkFrames)
        val readShorts = record.read(raw, 0, n * channels)
        if (readShorts < 0) throw IllegalStateException("AudioRecord.read() вернул ошибку $readShorts")
        // With stereo, an odd short count loses its incomplete last frame to integer division.
        val got = readShorts / channels
        if (channels == 1) {
            System.arraycopy(raw, 0, dst, offset, got)
        } else {
            // два канала → среднее в mono
            for (i in 0 until got) {
                // Short + Short is an Int in Kotlin, so the sum cannot overflow. For example,
                // (32767 + 32767) / 2 = 32767.
                dst[offset + i] = ((raw[2 * i] + raw[2 * i + 1]) / 2).toShort()
            }
        }
        return got
    }

    fun release() {
        // stop may throw if recording never started. It is caught so that release still runs.
        try { record.stop() } catch (_: Throwable) {}
        try { record.release() } catch (_: Throwable) {}
    }

    companion object {
        const val SAMPLE_RATE = 16000

        fun findMics(audio: AudioManager): Mics {
            val inputs = try {
                audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
            } catch (_: Throwable) { emptyArray() }
            val builtin = inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            val usb = inputs.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                    it.type == TYPE_USB_HEADSET_COMPAT
            }
            return Mics(builtin, usb)
        }

        /** Строка для экрана и отчёта: какие микрофоны найдены. */
        fun describe(mics: Mics): String =
            "USB: ${mics.usb?.productName ?: "нет"} · встроенный: ${if (mics.builtin != null) "есть" else "нет"}"

        /**
         * Открывает микрофон по приоритету из [choice]: сначала выбранный тип,
         * потом второй, в конце — по умолчанию ОС. Берёт первый, который удалось открыть.
         */
        fun openPreferred(audio: AudioManager, choice: String, chunkFrames: Int, log: (String) -> Unit): MicRecorder {
            val mics = findMics(audio)
            var lastError: Throwable = IllegalStateException("нет микрофона")
            for (m in MicChoice.order(choice, mics.usb != null, mics.builtin != null)) {
                val dev = when (m) { MicChoice.Mic.USB -> mics.usb; MicChoice.Mic.BUILTIN -> mics.builtin; MicChoice.Mic.DEFAULT -> null }
                val what = when (m) {
                    MicChoice.Mic.USB -> "USB: ${dev?.productName}"
                    MicChoice.Mic.BUILTIN -> "встроенный: ${dev?.productName}"
                    MicChoice.Mic.DEFAULT -> "по умолчанию"
                }
                var rec: MicRecorder? = null
                try {
                    rec = open(dev, chunkFrames, what)
                    rec.start()
                    return rec
                } catch (e: Throwable) {
                    lastError = e
                    // A recorder that opened but failed to start must be released here, or its
                    // AudioRecord stays held.
                    rec?.release()
                    log("Микрофон «$what» не открылся: ${e.message} — пробую следующий")
                }
            }
            throw lastError
        }

        // локальная константа для TYPE_USB_HEADSET, чтобы компилировалось на старых API
        private const val TYPE_USB_HEADSET_COMPAT = 22

        private fun open(device: AudioDeviceInfo?, chunkFrames: Int, name: String): MicRecorder {
            var lastError = "?"
            // Mono is tried first. Stereo is the fallback for devices that refuse one channel.
            for ((channels, mask) in listOf(1 to AudioFormat.CHANNEL_IN_MONO, 2 to AudioFormat.CHANNEL_IN_STEREO)) {
                val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_16BIT)
                if (minBuf <= 0) { lastError = "формат $channels кан. не поддерживается"; continue }
                // буфер драйвера не меньше ~0,2 c
                val bufBytes = maxOf(minBuf * 2, channels * SAMPLE_RATE * 2 / 5)
                val r = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, mask,
                    AudioFormat.ENCODING_PCM_16BIT, bufBytes)
                // просим захват с выбранного устройства
                device?.let {
                    // If the preference cannot be set, the recorder is still used and the OS picks
                    // the route.
                    try { r.setPreferredDevice(it) } catch (_: Throwable) {}
                }
                // A recorder whose initialisation failed is not in STATE_INITIALIZED. It is
                // released, and the next channel layout is tried.
                if (r.state == AudioRecord.STATE_INITIALIZED) {
                    return MicRecorder(r, channels, chunkFrames, name)
                }
                lastError = "AudioRecord($channels кан.) state=${r.state}"
                try { r.release() } catch (_: Throwable) {}
            }
            throw IllegalStateException(lastError)
        }
    }
}
