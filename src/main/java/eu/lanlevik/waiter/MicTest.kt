/*
 * Records a few seconds of mono audio on a background thread from the mic chosen by
 * MicRecorder.openPreferred, then on the main thread reports the peak level in dBFS and plays the
 * saved WAV through the player. A generation counter links each background run to the call that
 * started it, and stop bumps it so the read loop exits and any pending result is dropped. The
 * running flag blocks overlapping tests and is cleared by stop or by the current run's main-thread
 * callback.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.Locale

/**
 * Проверка микрофона одной кнопкой: пишем [SECONDS] секунд с выбранного микрофона,
 * показываем пиковый уровень и даём прослушать, что реально пишет микрофон.
 */
class MicTest(private val context: Context, private val player: SpeechPlayer) {
    private val main = Handler(Looper.getMainLooper())
    /** поколение: лишние колбэки устаревшей проверки не показываем */
    @Volatile private var run = 0
    var running = false
        private set

    fun start(mic: String, onResult: (String) -> Unit) {
        if (running) return
        running = true
        // Local copy of the generation; every later check compares it with the field, so a newer
        // start or a stop makes this run stale.
        val run = ++this.run
        player.stop() // останавливаем текущее воспроизведение
        Thread({
            var rec: MicRecorder? = null
            try {
                if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) throw SecurityException("нет разрешения на микрофон")
                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // 16000 samples per second times SECONDS = 3 gives a 48000-sample buffer for the
                // whole test.
                val total = MicRecorder.SAMPLE_RATE * SECONDS
                val buf = ShortArray(total)
                // Chunks of 800 frames are 50 ms at 16 kHz; if no candidate opens, openPreferred
                // throws the last error.
                val opened = MicRecorder.openPreferred(audio, mic, 800) { msg -> Core.log(msg) }
                rec = opened
                var got = 0
                // The deadline is SECONDS + 3 = 6 seconds after opening, so a mic that returns no
                // frames ends in an error instead of looping forever.
                val deadline = SystemClock.elapsedRealtime() + (SECONDS + 3) * 1000L
                while (got < total && run == this.run) {
                    if (SystemClock.elapsedRealtime() > deadline) {
                        throw IllegalStateException("микрофон не отдаёт данные")
                    }
                    val n = opened.readMono(buf, got, total - got)
                    // A zero-frame read waits 5 ms before retrying instead of spinning.
                    if (n == 0) { Thread.sleep(5); continue }
                    got += n
                }
                // Clearing rec after release keeps finally from releasing the recorder a second
                // time.
                opened.release(); rec = null
                // A stopped or superseded run exits here without reporting; finally still runs.
                if (run != this.run) return@Thread
                val peak = Pcm.peak(buf, got)
                val db = Pcm.toDbfs(peak.toDouble())
                val wav = File(File(context.cacheDir, "speech"), "mic-test.wav")
                Pcm.writeWav(wav, buf, got, MicRecorder.SAMPLE_RATE, 1)
                val device = opened.name
                val line = String.format(Locale.US,
                    "Микрофон «%s»: пик %.0f dBFS%s — воспроизвожу запись",
                    device, db, if (db < -60) " (тишина!)" else "")
                main.post {
                    if (run != this.run) return@post
                    running = false
                    Core.log("Проверка микрофона: $line")
                    onResult(line)
                    player.playFile(wav, "проверка микрофона") {}
                }
            } catch (e: Throwable) {
                main.post {
                    if (run != this.run) return@post
                    running = false
                    val line = "Микрофон не работает: ${e.message ?: e.javaClass.simpleName}"
                    Core.log("Проверка микрофона: $line")
                    onResult(line)
                }
            } finally {
                // Only non-null when an exception left the recorder open.
                rec?.release()
            }
        }, "waiter-mic-test").start()
    }

    fun stop() {
        // Bumping the generation ends the read loop at its next check and makes both posted
        // callbacks return early.
        run++
        running = false
    }

    companion object {
        const val SECONDS = 3
    }
}
