package eu.lanlevik.waiter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Replica voice for the robot itself.
 *
 * Plays through the speech synthesizer the device already ships with.
 *
 * Degrades to silence rather than crashing on a build without an engine: if the
 * engine isn't available the turn completes without audio and the text reply
 * still lands in the chat.
 */
class DeviceVoice(private val ctx: Context, private val log: (String) -> Unit) {

    private val main = Handler(Looper.getMainLooper())
    private val focus = TransientFocus.of(ctx)

    private var tts: TextToSpeech? = null
    private var ready: Boolean? = null
    private var pending: (() -> Unit)? = null

    private var turn = 0
    private var onDone: ((spoke: Boolean) -> Unit)? = null

    /** True while a reply is being spoken. */
    val busy: Boolean get() = onDone != null

    /**
     * Speak [text] in [lang]. Returns true when the caller must wait for
     * [onDone]; false when there is nothing to say or no engine, in which case
     * [onDone] will not be called and the caller carries on immediately.
     */
    fun speak(text: String, lang: String, onDone: (spoke: Boolean) -> Unit): Boolean {
        // ready == false means the engine failed for good or was released; null only means it has
        // not started yet.
        if (text.isBlank() || ready == false) return false
        stop()
        // Captured after stop() has bumped turn, so any late callback from an earlier reply
        // carries an older id and is ignored by finish().
        val my = turn
        this.onDone = onDone
        val go: () -> Unit = { utter(my, text, lang) }
        // Until init reports back, the request waits in pending; start() does nothing if an engine
        // is already being created.
        if (ready == true) go() else { pending = go; start() }
        return true
    }

    /** Cut playback but keep the engine for the next request. */
    fun stop() {
        turn++
        pending = null
        onDone = null
        runCatching { tts?.stop() }
        focus.release()
    }

    /** Let go outright — for teardown, not between replies. */
    fun release() {
        stop()
        runCatching { tts?.shutdown() }
        tts = null
        // Makes every later speak() return false at once.
        ready = false
    }

    private fun start() {
        if (tts != null) return
        tts = runCatching {
            // The init callback may arrive off the main thread; posting it keeps all state on the
            // main looper.
            TextToSpeech(ctx.applicationContext) { status -> main.post { started(status == TextToSpeech.SUCCESS) } }
        }.getOrElse {
            log("Синтез речи робота недоступен: ${it.javaClass.simpleName}")
            null
        }
        // Reports failure synchronously, so onDone(false) can fire before speak() returns true.
        if (tts == null) started(false)
    }

    private fun started(ok: Boolean) {
        // Once the engine has failed it stays failed.
        if (ready == false) return
        ready = ok
        if (!ok) {
            log("Синтез речи робота недоступен — реплики только текстом")
            val cb = onDone
            pending = null
            onDone = null
            cb?.invoke(false)
            return
        }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) { main.post { finish(utteranceId, true) } }
            @Deprecated("API 21+ calls the variant with a code")
            override fun onError(utteranceId: String?) { main.post { finish(utteranceId, false) } }
            override fun onError(utteranceId: String?, errorCode: Int) { main.post { finish(utteranceId, false) } }
        })
        val go = pending
        pending = null
        go?.invoke()
    }

    private fun utter(my: Int, text: String, lang: String) {
        val engine = tts ?: return
        // A newer speak() or stop() superseded this request while the engine was starting.
        if (my != turn) return
        try {
            // Non-negative results mean the language (optionally with country or variant) is
            // usable; missing data or unsupported languages are negative.
            val loaded = engine.setLanguage(Locale.forLanguageTag(lang)) >= TextToSpeech.LANG_AVAILABLE
            if (!loaded) log("Синтез речи робота: нет голоса для «$lang» — только текст")
            if (!loaded) { finish("w$my", false); return }
            MediaVolume.apply("реплика робота", logAlways = false)
            focus.take()
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "w$my") != TextToSpeech.SUCCESS) {
                finish("w$my", false)
            }
        } catch (t: Throwable) {
            log("Синтез речи робота: ${t.javaClass.simpleName}")
            finish("w$my", false)
        }
    }

    private fun finish(utteranceId: String?, spoke: Boolean) {
        // Only the current turn may close, e.g. after stop() takes turn from 3 to 4, a late done
        // for "w3" is dropped.
        if (utteranceId != "w$turn") return
        focus.release()
        // Focus is released even when stop() already cleared the callback.
        val cb = onDone ?: return
        onDone = null
        cb(spoke)
    }
}
