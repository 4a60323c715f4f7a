package eu.lanlevik.waiter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.Locale

/**
 * Голосовой ход: запись одной реплики посетителя до конца (пауза после
 * речи, максимум или нажатие — см. [SpeechGate]), отправка на сервер через
 * [TalkClient], затем воспроизведение ответа через [SpeechPlayer].
 *
 * ## Нумерация ходов
 *
 * [turn] растёт на каждый [start] и на [cancel]. Поток [runTurn] и
 * `main.post`-колбэки сверяют своё значение [turn] с текущим — устаревший
 * ход не может ни перезаписать состояние более свежего хода, ни вызвать
 * [Listener], ни начать воспроизведение.
 *
 * @param listener см. [Listener] — через него голосовой модуль отчитывается
 * перед экраном (уровень громкости, смена состояния, готовый ответ,
 * «ничего не услышано», ошибка).
 */
class VoiceTurn(
    private val context: Context,
    private val player: SpeechPlayer,
    private val listener: Listener,
) {
    /**
     * Состояния одного хода в порядке прохождения:
     * [IDLE] → [LISTENING] (запись) → [SENDING] (отправка записи) →
     * [THINKING] (сервер принял запись и готовит ответ) → [PREPARING]
     * (ответ получен, воспроизведение запускается) → [SPEAKING] → [IDLE].
     * [cancel] из любого состояния возвращает в [IDLE].
     */
    enum class State { IDLE, LISTENING, SENDING, THINKING, PREPARING, SPEAKING }

    /**
     * Колбэки из фонового потока доставляются через [main].
     * [onVoiceLevel] вызывается на каждый прочитанный при записи блок.
     */
    interface Listener {
        fun onVoiceLevel(percent: Int)
        fun onVoiceState(state: State)
        fun onVoiceReply(reply: TalkReply)
        fun onVoiceNotHeard()
        fun onVoiceFinished(ok: Boolean)
        fun onVoiceError(message: String, offline: Boolean)
    }

    /** Параметры одной записи/отправки, снимаются целиком в момент [start]. */
    class Request(
        val base: String,
        val tenant: String,
        val session: String,
        val lang: String,
        val table: String?,
        val mic: String,
    )

    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile private var turn = 0
    @Volatile private var stopRequested = false
    var state: State = State.IDLE
        private set

    /** Начать запись нового хода. Пока идёт другой ход (не [State.IDLE]), ничего не делает. */
    fun start(req: Request) {
        if (state != State.IDLE) return
        val myTurn = ++turn
        stopRequested = false
        // Any reply still playing from the previous turn is cut off.
        player.stop()
        setState(State.LISTENING)
        listener.onVoiceLevel(0)
        Thread({ runTurn(myTurn, req) }, "waiter-voice").start()
    }

    /** Остановить запись досрочно; записанное отправляется как обычно. */
    fun stopListening() {
        if (state == State.LISTENING) stopRequested = true
    }

    /**
     * Отменить ход целиком и остановить воспроизведение ответа, если он
     * уже шёл ([SpeechPlayer.stop]). Ничего не делает, если [state] и так
     * [State.IDLE].
     */
    fun cancel() {
        if (state == State.IDLE) return
        // Bumping turn makes the worker thread and every pending post drop out.
        turn += 1
        stopRequested = true
        player.stop()
        setState(State.IDLE)
    }

    private fun setState(s: State) {
        // Repeated states are not reported twice.
        if (state == s) return
        state = s
        listener.onVoiceState(s)
    }

    /**
     * Завершить ход с результатом [ok]. Устаревший ход (см. класс-KDoc про
     * нумерацию ходов) тихо выходит, не трогая состояние более свежего хода.
     */
    private fun finish(myTurn: Int, ok: Boolean) {
        if (turn != myTurn) return
        setState(State.IDLE)
        listener.onVoiceFinished(ok)
    }

    /** Сообщить об ошибке хода; `offline` — сетевая ошибка, а не HTTP-статус сервера. */
    private fun fail(myTurn: Int, t: Throwable) {
        main.post {
            if (turn != myTurn) return@post
            // Only transport IOExceptions count as offline; HTTP statuses, a missing permission or
            // a silent microphone do not.
            val offline = t is IOException && t !is TalkClient.HttpStatusException
            listener.onVoiceError("${t.javaClass.simpleName}: ${t.message}", offline)
            finish(myTurn, false)
        }
    }

    private fun runTurn(myTurn: Int, req: Request) {
        var mic: MicRecorder? = null
        try {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) throw SecurityException("нет разрешения на микрофон (RECORD_AUDIO)")
            val gate = SpeechGate(MicRecorder.SAMPLE_RATE)
            val chunk = ShortArray(gate.maxFrames)
            mic = MicRecorder.openPreferred(audio, req.mic, CHUNK_FRAMES) { msg -> Core.log(msg) }
            val micName = mic.name
            var stop: SpeechGate.Stop? = null
            var lastDataAt = SystemClock.elapsedRealtime()
            while (true) {
                // Checked on every block, so cancel stops the recording thread; finally then
                // releases the microphone.
                if (turn != myTurn) return
                // The whole recording accumulates in chunk: each read lands after the gate.frames
                // samples already fed, and at most fills the buffer up to gate.maxFrames.
                val n = mic.readMono(chunk, gate.frames, chunk.size - gate.frames)
                // An empty read is polled every 5 ms; only 5000 ms without any data ends the turn
                // with an error.
                if (n == 0) {
                    val idle = SystemClock.elapsedRealtime() - lastDataAt
                    if (idle > NO_DATA_TIMEOUT_MS) {
                        throw IllegalStateException("микрофон не отдаёт данные (5 с)")
                    }
                    Thread.sleep(5L)
                    continue
                }
                lastDataAt = SystemClock.elapsedRealtime()
                // A button press reaches the gate as stopRequested, so the recording ends through
                // the gate and is sent like any other.
                stop = gate.feed(chunk, gate.frames, n, stopRequested)
                // Copied to a local because the gate keeps changing on this thread after the post.
                val level = gate.levelPercent
                main.post { if (turn == myTurn) listener.onVoiceLevel(level) }
                if (stop != null) break
            }
            // Freed before the upload so the microphone is not held during network waits.
            mic.release()
            // Микрофон уже освобождён — при ошибках дальше повторно не освобождать.
            mic = null
            val why = when (stop) {
                SpeechGate.Stop.PAUSE -> "пауза после речи"
                SpeechGate.Stop.MAX -> "максимум"
                else -> "нажатие"
            }
            // At 16000 samples per second, 24000 frames log as 1.5 s.
            val seconds = gate.frames / 16000f
            val speech = gate.speechMs / 1000f
            val dbfs = gate.thresholdDbfs
            Core.log("Голос: запись окончена ($why): %.1f с, речь %.1f с, порог %.0f dBFS, микрофон «%s»"
                .format(Locale.US, seconds, speech, dbfs, micName))
            if (turn != myTurn) return
            // No speech means nothing is sent; the turn still finishes with ok = true.
            if (!gate.heardSpeech) {
                main.post {
                    if (turn != myTurn) return@post
                    listener.onVoiceNotHeard()
                    finish(myTurn, true)
                }
                return
            }

            val wav = Pcm.wav(chunk, gate.frames, MicRecorder.SAMPLE_RATE, 1)
            val t0 = SystemClock.elapsedRealtime()
            // setState notifies the listener, so it runs through main rather than on this thread.
            main.post { if (turn == myTurn) setState(State.SENDING) }
            val url = TalkClient.talkUrl(req.base, req.tenant, req.session, req.lang, req.table)
            val reply = TalkClient.post(
                url,
                wav,
                { conn -> DeviceCode.addTo(conn) },
                { main.post { if (turn == myTurn) setState(State.THINKING) } },
            )
            Core.log(
                "Голос: ответ за ${SystemClock.elapsedRealtime() - t0} мс " +
                    "(сервер ${reply.serverMs} мс) — услышано «${reply.heardText.take(80)}»"
            )
            if (turn != myTurn) return
            // A relative audio address is resolved against req.base.
            val audioUrl = reply.audioUrl?.let { TalkClient.absolute(req.base, it) }
            main.post {
                if (turn != myTurn) return@post
                listener.onVoiceReply(reply)
                // A reply without audio finishes the turn right after the reply is shown.
                if (audioUrl == null) {
                    finish(myTurn, true)
                    return@post
                }
                setState(State.PREPARING)
                player.playUrl(
                    audioUrl,
                    reply.audioMode == "stream",
                    "ответ официанта",
                    { if (turn == myTurn) setState(State.SPEAKING) },
                    { ok -> finish(myTurn, ok) },
                )
            }
        } catch (t: Throwable) {
            fail(myTurn, t)
        } finally {
            // Reached with a live microphone only when the loop exits early or throws.
            mic?.release()
        }
    }

    companion object {
        private const val CHUNK_FRAMES = 800
        // 800 кадров при 16 кГц — 50 мс записи.
        private const val CHUNK_MS = 50
        private const val NO_DATA_TIMEOUT_MS = 5000L
    }
}
