package eu.lanlevik.waiter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Связь с кабинетом.
 *
 * Каждую минуту (или раньше — по [beatNow]) устройство сообщает кабинету своё
 * состояние и получает ответ: нужно ли открыть Waiter. Решение исполняется в
 * главном потоке.
 *
 * Раз в полчаса тот же поток проверяет `waiter.version.json` на обновление.
 */
class Heartbeat(private val ctx: Context, private val restaurants: RestaurantSync) {

    companion object {
        /** Интервал пульса, когда Waiter показан. */
        const val INTERVAL_MS = 60_000L

        /** Интервал пульса, пока Waiter не показан. */
        const val CLOSED_INTERVAL_MS = 15_000L

        /** Задержка первого пульса после запуска. */
        private const val FIRST_DELAY_MS = 5_000L

        private const val UPDATE = "update"
        private const val BEAT = "beat"

        /** Потолок размера тела запроса. */
        const val MAX_BODY_BYTES = 16 * 1024

        /** Запас под ключ «log» при подсчёте места для журнала. */
        private const val LOG_KEY_BYTES = 16

        /** Как часто проверять обновление. */
        const val UPDATE_CHECK_MS = 30 * 60_000L
    }

    @Volatile private var thread: Thread? = null
    private val queue = LinkedBlockingQueue<String>()
    private val main = Handler(Looper.getMainLooper())

    private var lastUpdateCheck = 0L

    /** Последнее известное состояние связи с кабинетом; null — ещё неизвестно. */
    @Volatile var online: Boolean? = null
        private set
    private var lastError: String? = null

    fun start() {
        synchronized(this) {
            // The check and assignment sit under one lock so that only one loop thread is ever
            // started.
            if (thread != null) return
            thread = Thread({ loop() }, "waiter-heartbeat").apply {
                // As a daemon, the thread does not keep the process alive.
                isDaemon = true
                start()
            }
        }
    }

    /** Послать пульс как можно раньше. */
    fun beatNow() {
        queue.offer(BEAT)
    }

    fun checkUpdateNow() {
        queue.offer(UPDATE)
    }

    private fun loop() {
        var first = true
        while (true) {
            // Пока Waiter не показан, пульс идёт чаще.
            val open = Reopen.shown(WaiterOverlayService.isRunning, WaiterOverlayService.mapsOpen)
            val wait = when {
                first -> FIRST_DELAY_MS
                open -> INTERVAL_MS
                else -> CLOSED_INTERVAL_MS
            }
            // poll returns null on timeout, which turns into a regular beat. Interruption ends the
            // loop and the thread.
            var signal = try {
                queue.poll(wait, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                return
            } ?: BEAT
            // Повторные сигналы сливаются: пульс и проверка версии выполняются
            // не более раза за проход.
            val batch = HashSet<String>()
            batch.add(signal)
            queue.drainTo(batch)
            first = false
            try {
                if (BEAT in batch) beat()
                // Проверка версии — по запросу, при первом проходе или раз в UPDATE_CHECK_MS.
                val now = SystemClock.elapsedRealtime()
                // lastUpdateCheck starts at 0, so the first pass always checks the version. The
                // stamp is set before the check, so a failing check still waits UPDATE_CHECK_MS
                // before the next scheduled try.
                if (UPDATE in batch || lastUpdateCheck == 0L || now - lastUpdateCheck >= UPDATE_CHECK_MS) {
                    lastUpdateCheck = now
                    checkUpdate()
                }
            } catch (t: Throwable) {
                // Пульс должен жить всегда. Любой разовый сбой пишется в журнал и
                // не убивает рабочий поток.
                Core.log("Heartbeat: ${t.javaClass.simpleName}: ${t.message}")
            }
        }
    }

    private fun beat() {
        val serverBase = Core.prefs.serverBase
        val url = "$serverBase/api/robot/heartbeat"

        // Пока код устройства отвергнут сервером, пульс не шлём.
        val refusalKey = DeviceCode.refusalKey(serverBase)
        // Returns without touching online, so the last known state stays as it was.
        if (refusalKey != null && Core.codeRefusal.blocked(refusalKey, SystemClock.elapsedRealtime())) return
        val bytes = body().toString().toByteArray(Charsets.UTF_8)
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (t: Throwable) {
            setOnline(false, HttpFetch.explain(ctx, t, url))
            return
        }
        try {
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.useCaches = false
                // A redirect comes back as a non-2xx code and is treated as offline.
                conn.instanceFollowRedirects = false
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                DeviceCode.addTo(conn)
                // The length is known because the body was serialized before connecting.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
                val code = conn.responseCode
                // Reads at most 16 KiB of the answer.
                val text = HttpFetch.readText(conn, 16 * 1024)
                // Отказ по самому коду устройства запоминается в общем счётчике.
                if (code == 401 && refusalKey != null && errorCode(text) == "unauthorized") {
                    Core.codeRefusal.refused(refusalKey, SystemClock.elapsedRealtime())
                }
                if (code !in 200..299) {
                    // The thrown exception passes through finally, which disconnects, and lands in
                    // the outer catch as offline with an explained error.
                    throw HttpFetch.FetchException(ctx.getString(R.string.sync_http, code), code)
                }
                // A 2xx answer whose body is not JSON throws here, so it counts as offline, not
                // online.
                val json = JSONObject(text)
                setOnline(true, null)
                openRequested(json)
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            setOnline(false, HttpFetch.explain(ctx, t, url))
        }
    }

    /**
     * Исполняет запрос кабинета открыть Waiter или вернуть его из программы карт.
     */
    private fun openRequested(answer: JSONObject) {
        // The token is stored before the action is posted. The same request is then never executed
        // twice, even across restarts, since it lives in prefs.
        val token = Reopen.request(answer, Core.prefs.openRequestDone) ?: return
        Core.prefs.openRequestDone = token
        main.post {
            // Идёт ли установка обновления, решается здесь же, в главном потоке,
            // по отметке installerOpenedAt.
            val installing = Reopen.installing(
                WaiterOverlayService.installerOpenedAt, SystemClock.elapsedRealtime(), 180_000L
            )
            when (Reopen.onRequest(
                WaiterOverlayService.isRunning, WaiterOverlayService.mapsOpen, installing
            )) {
                Reopen.Do.INSTALLING -> Core.log(
                    "Кабинет: идёт установка обновления — Waiter не открываю (запрос $token)")
                Reopen.Do.OPEN -> {
                    Core.log("Кабинет: открываю Waiter (запрос $token)")
                    WaiterOverlayService.openByHand(ctx, "кабинет, запрос $token")
                }
                Reopen.Do.BACK_FROM_MAPS -> {
                    Core.log("Кабинет: возвращаю Waiter из программы карт (запрос $token)")
                    WaiterOverlayService.backFromMaps("кабинет, запрос $token")
                    // Сразу, а не через минуту: кабинет узнает о возврате вовремя.
                    beatNow()
                }
                Reopen.Do.ALREADY_OPEN -> Core.log(
                    "Кабинет: Waiter уже открыт (запрос $token)")
            }
        }
    }

    /** Код ошибки из ответа сервера (поле `error`) или null. */
    private fun errorCode(text: String): String? = try {
        // optString gives an empty string when the field is absent, which maps to null.
        JSONObject(text).optString("error").ifEmpty { null }
    } catch (_: Throwable) {
        null
    }

    private fun setOnline(value: Boolean, error: String?) {
        // В журнал — только новая ошибка, а не та же самая каждую минуту.
        if (error != null && error != lastError) Core.log("Heartbeat: $error")
        // A success resets lastError to null, so a repeated error after recovery is logged again.
        lastError = error
        // Listeners are notified only when the state actually flips.
        if (online != value) {
            online = value
            Core.notifyChanged(Core.CHANGED_SYNC)
        }
    }

    /**
     * Worked example: with state at 1,000 bytes, the log gets 16384 - 16 - 1000 = 15368 bytes. If
     * state alone exceeds MAX_BODY_BYTES, the budget passed to fit is negative.
     */
    fun body(): JSONObject {
        val json = state()
        // Журнал — свежие строки, сколько влезет в потолок размера запроса.
        val size = json.toString().toByteArray(Charsets.UTF_8).size
        // Пустой код устройства в отбор не передаём.
        val keys = listOf(Core.prefs.deviceCode).filter { it.isNotEmpty() }
        val lines = RecentLog.fit(
            RecentLog.pick(Core.log.lines(), keys),
            MAX_BODY_BYTES - LOG_KEY_BYTES - size,
        )
        if (lines.isNotEmpty()) {
            json.put("log", JSONArray(lines))
            // Страховка: журнал не может сорвать отправку даже при ошибке в расчёте —
            // лучше потерять журнал, чем не доставить состояние.
            if (json.toString().toByteArray(Charsets.UTF_8).size > MAX_BODY_BYTES) json.remove("log")
        }
        return json
    }

    private fun state(): JSONObject {
        val sync = restaurants.current
        val status = restaurants.status
        val showing = Core.showing
        val shown = JSONObject()
            .put("kind", showing?.kind ?: "none")
            .put("stop", showing?.dish ?: JSONObject.NULL)
            .put("media", showing?.image ?: JSONObject.NULL)
        return JSONObject()
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("manifest_version", JSONObject.NULL)
            .put("manifest_hash", JSONObject.NULL)
            .put(
                "restaurant",
                if (sync == null) JSONObject.NULL
                else JSONObject().put("id", sync.restaurant.id).put("hash", sync.hash),
            )
            .put(
                "sync", JSONObject()
                    .put("state", status.state.wire)
                    .put("done_bytes", status.doneBytes)
                    .put("total_bytes", status.totalBytes)
                    .put("error", status.error?.take(300) ?: JSONObject.NULL),
            )
            .put(
                "display", JSONObject()
                    .put("big_screen", Core.bigScreenShown)
                    .put("target", Core.contentDisplay ?: JSONObject.NULL),
            )
            .put("free_bytes", Core.store.usableSpace())
            .put("volume", Core.prefs.announceVolume / 100.0)
            .put("showing", shown)
            .put("overlay", overlay())
            .put("last_error", Core.lastError?.take(300) ?: JSONObject.NULL)
    }

    /** Состояние плитки Waiter для кабинета. */
    private fun overlay(): JSONObject {
        val prefs = Core.prefs
        return Reopen.overlayJson(
            WaiterOverlayService.isRunning,
            prefs.closedByOperator,
            prefs.autostart,
            prefs.closedAt,
            SystemClock.elapsedRealtime(),
            WaiterOverlayService.mapsOpen
        )
    }

    /**
     * Проверить `waiter.version.json`: запоминается только версия новее
     * установленной сборки.
     */
    private fun checkUpdate() {
        val url = "${Core.prefs.serverBase}/waiter.version.json"
        try {
            val conn = HttpFetch.open(url)
            try {
                // A non-200 answer clears the update info, while an exception keeps the previous
                // value.
                if (conn.responseCode != 200) {
                    Core.setUpdateInfo(null)
                    return
                }
                val info = VersionInfo.parse(HttpFetch.readText(conn, 16 * 1024))
                // Versions equal to or older than this build clear the update info instead of
                // keeping it.
                Core.setUpdateInfo(info?.takeIf { it.versionCode > BuildConfig.VERSION_CODE })
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // Сбой сети оставляет прежние сведения об обновлении до следующей проверки.
        }
    }
}
