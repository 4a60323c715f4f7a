package eu.lanlevik.waiter

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Проверка звука: тон длительностью [TONE_MS] мс на медиа-канале с заданной громкостью.
 * [onStart] и [onEnd] вызываются при начале и окончании проверки.
 */
class SoundTest(
    private val onStart: () -> Unit,
    private val onEnd: () -> Unit,
) {
    private var tone: ToneGenerator? = null
    private var running = false
    private val main = Handler(Looper.getMainLooper())
    private val stopper = Runnable { stop() }

    /** Звучит ли проверка сейчас. */
    val isRunning: Boolean get() = running

    /**
     * Играет тон громкостью [percent]% из медиа-канала. true — тон пошёл, иначе причина в логе.
     */
    fun play(percent: Int): Boolean {
        stop()
        MediaVolume.apply("проверка звука", percent)
        running = true
        onStart()
        return try {
            tone = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                .also { it.startTone(ToneGenerator.TONE_SUP_DIAL, TONE_MS) }
            main.postDelayed(stopper, TONE_MS + 300L)
            true
        } catch (t: Throwable) {
            Core.log("Проверка звука: тон не играет — ${t.javaClass.simpleName}: ${t.message}")
            stop()
            false
        }
    }

    /** Принудительно оборвать тон (если ещё звучит). */
    fun stop() {
        main.removeCallbacks(stopper)
        tone?.let {
            tone = null
            runCatching { it.stopTone() }
            runCatching { it.release() }
        }
        if (running) {
            running = false
            onEnd()
        }
    }

    companion object {
        /** Длительность тона, мс. */
        private const val TONE_MS = 1000
    }
}
