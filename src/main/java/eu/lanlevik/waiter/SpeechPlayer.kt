/*
 * Plays a voice line through MediaPlayer, either streaming a URL or downloading it into a small
 * cache folder and playing the file. Each call to playUrl or playFile stops the previous line and
 * captures a new turn number. Every later step checks that number and drops itself if a newer line
 * or stop() has come since: the worker thread, posted runnables and player callbacks all do this.
 * start() builds one player, routes error, completion and a 20 s deadline through a single end
 * path, and reports whether sound ever began. A stream that fails before any sound falls back to a
 * full download.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.Locale

/**
 * Проигрывает голос через Android MediaPlayer: потоком по URL или из скачанного в кэш файла.
 *
 * MediaPlayer создаётся и управляется только на главном потоке.
 */
class SpeechPlayer(private val ctx: Context, private val log: (String) -> Unit) {
    /**
     * Each player is used as the token for its own posted callbacks, so they can be removed per
     * player.
     */
    private val main = Handler(Looper.getMainLooper())
    private val focus = TransientFocus.of(ctx)
    private var player: MediaPlayer? = null
    /**
     * Turn counter raised by stop(). A callback whose captured value differs belongs to an
     * abandoned line and does nothing.
     */
    private var turn = 0
    var busy = false
        private set

    /** Играет голос по URL. [onDone] зовётся только для текущей реплики. */
    fun playUrl(url: String, stream: Boolean, why: String, onStarted: () -> Unit = {},
                onDone: (Boolean) -> Unit) {
        val my = begin()
        Thread({
            var cleanUrl = url
            // Only stream requests or .mp3 links are resolved. For example, stream=false with
            // "a.wav?x=1" skips resolving and goes straight to download.
            val needsAudioResolve = stream || hasExt(cleanUrl, ".mp3")
            if (needsAudioResolve) cleanUrl = TalkClient.resolve(cleanUrl)

            // WAV и HTTPS на API<24 сначала скачиваются целиком, остальное играет потоком.
            if (!needsAudioResolve || hasExt(cleanUrl, ".wav") || mediaPlayerCannotHttps(cleanUrl)) {
                // Already on the worker thread, so the download runs inline here.
                downloadAndPlay(my, cleanUrl, why, onStarted, onDone, background = false)
                return@Thread
            }

            val playUrl = cleanUrl
            main.post {
                if (turn != my) return@post
                // If sound had already started, a later error still counts as success and is not
                // replayed from a download.
                start(my, playUrl, null, why, onStarted) { ok, started ->
                    if (ok || started) finish(my, onDone, true)
                    else {
                        log("Голос: поток не заиграл — скачиваю целиком")
                        // This callback runs on the main thread, so the download must go to its
                        // own thread.
                        downloadAndPlay(my, playUrl, why, onStarted, onDone, background = true)
                    }
                }
            }
        }, "waiter-speech").start()
    }

    /** Играет локальный файл. */
    fun playFile(file: File, why: String, onStarted: () -> Unit = {}, onDone: (Boolean) -> Unit) {
        val my = begin()
        // Success means playback began at some point, even if it later ended with an error.
        start(my, null, file, why, onStarted) { ok, started -> finish(my, onDone, ok || started) }
    }

    /**
     * Прерывает текущую реплику и освобождает плеер и аудиофокус.
     */
    fun stop() {
        // Raising turn first makes every pending callback stale before the resources go.
        turn++
        releasePlayer()
        focus.release()
        busy = false
    }

    private fun begin(): Int {
        stop() // нет двух параллельных MediaPlayer/AudioFocus
        busy = true
        return turn
    }

    private fun finish(my: Int, onDone: (Boolean) -> Unit, ok: Boolean) {
        // A stale turn leaves the player, focus and busy alone, because they now belong to the
        // newer line.
        if (turn != my) return
        releasePlayer()
        focus.release()
        busy = false
        onDone(ok)
    }

    private fun downloadAndPlay(my: Int, url: String, why: String, onStarted: () -> Unit,
                                onDone: (Boolean) -> Unit, background: Boolean) {
        val job = Runnable {
            val dir = File(ctx.cacheDir, "speech")
            // Files rotate by turn across FILES slots. Turn 6 with "…/b.WAV?t=1" writes
            // voice-2.wav, overwriting the file from turn 2.
            val localFile = File(dir, "voice-${my % FILES}.${url.ext()}")
            try {
                TalkClient.download(url, localFile)
                main.post {
                    if (turn != my) return@post
                    start(my, null, localFile, why, onStarted) { ok, started ->
                        finish(my, onDone, ok || started)
                    }
                }
            } catch (e: Throwable) {
                main.post {
                    if (turn != my) return@post
                    log("Голос не скачался: ${e.javaClass.simpleName}: ${e.message}")
                    finish(my, onDone, ok = false)
                }
            }
        }
        if (background) Thread(job, "waiter-speech").start() else job.run()
    }

    private fun start(my: Int, url: String?, file: File?, why: String,
                      onStarted: () -> Unit, done: (ok: Boolean, started: Boolean) -> Unit) {
        // Drops the earlier player, for example the failed stream before a fallback.
        releasePlayer()
        val local = MediaPlayer()
        player = local
        var startedPlayback = false
        var ended = false

        // Single exit for this player. The ended flag turns a late error, completion or deadline
        // into a no-op.
        fun end(ok: Boolean, message: String?) {
            if (ended) return
            ended = true
            main.removeCallbacksAndMessages(local) // теперь только deadline, привязанный к этому плееру
            if (message != null) log(message)
            // Releases only while this is still the current player, so a newer one is left alone.
            if (player === local) releasePlayer()
            if (turn == my) done(ok, startedPlayback)
        }

        try {
            local.setAudioStreamType(AudioManager.STREAM_MUSIC)
            local.setOnErrorListener { _, what, extra ->
                val phase = if (startedPlayback) "звук уже шёл" else "до первого звука"
                end(false, "Голос: ошибка плеера what=$what extra=$extra ($phase)")
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                true
            }
            local.setOnCompletionListener { end(true, null) }
            local.setOnPreparedListener {
                // Preparation may finish after the deadline, stop() or a replacement player, and
                // then must not start sound.
                if (ended || player !== local || turn != my) return@setOnPreparedListener
                try {
                    // Volume and focus are taken only once media is ready, so a failed preparation
                    // never holds focus.
                    MediaVolume.apply(why, logAlways = false)
                    focus.take()
                    local.start()
                    startedPlayback = true
                    onStarted()
                } catch (e: Throwable) {
                    end(false, "Голос не запустился: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            if (file != null) local.setDataSource(file.path) else local.setDataSource(url)
            local.prepareAsync()
            // Если первый звук так и не начался — ресурсы сети/MediaPlayer не держатся вечно.
            main.postAtTime({
                if (!startedPlayback) end(false, "Голос: первый звук не начался за 20 с")
            }, local, SystemClock.uptimeMillis() + START_TIMEOUT_MS)
        } catch (e: Throwable) {
            // setDataSource and prepareAsync can throw at once. The failure is then reported right
            // away on the calling thread.
            end(false, "Голос не играет: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun releasePlayer() {
        val old = player ?: return
        // Cleared before teardown so that end()'s identity check fails for this old player.
        player = null
        main.removeCallbacksAndMessages(old)
        // Each teardown step is wrapped on its own, so an error in one step still lets release()
        // run.
        runCatching { old.setOnCompletionListener(null) }
        runCatching { old.setOnErrorListener(null) }
        runCatching { old.setOnPreparedListener(null) }
        runCatching { old.stop() }
        runCatching { old.release() }
    }

    /** На API<24 HTTPS-URL надёжнее сначала скачать, а не отдавать MediaPlayer. */
    private fun mediaPlayerCannotHttps(url: String) = Build.VERSION.SDK_INT < 24 && url.startsWith("https://", true)

    /**
     * Ignores query, fragment and case: "x.MP3?sig=1" matches ".mp3".
     */
    private fun hasExt(url: String, ext: String) = url.substringBefore('?').substringBefore('#').endsWith(ext, true)
    private fun String.ext(): String = substringBefore('?').substringBefore('#').substringAfterLast('/')
        .substringAfterLast('.', "").take(5).lowercase(Locale.US)
        .takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) } ?: "mp3"

    companion object {
        private const val FILES = 4
        private const val START_TIMEOUT_MS = 20_000L
    }
}
