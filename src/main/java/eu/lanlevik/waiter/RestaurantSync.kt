package eu.lanlevik.waiter

import java.net.HttpURLConnection
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Mirror of the published restaurant.
 *
 * One daemon thread polls `GET /api/waiter/restaurant` about once a minute; when
 * a new version appears it downloads the missing images and adopts the version
 * only once every file is on disk. Network errors, bad files or a full disk
 * never clear the last good version — the map keeps working and the next cycle
 * retries.
 *
 * Everything platform-specific goes through [Env].
 */
class RestaurantSync(
    private val store: RestaurantStore,
    private val env: Env
) {
    interface Env {
        val base: String
        fun now(): Long
        fun log(text: String)
        fun explain(t: Throwable, url: String): String
        /** A stable key for the robot code in use, or null when there is no
         *  code at all (then there is nothing to refuse). */
        fun refusalKey(base: String): String?
        fun refusalBlocked(key: String, now: Long): Boolean
        fun refused(key: String, now: Long)
        /** An observable change happened on disk / in the published state. */
        fun changed(restaurant: Boolean)
    }

    /** Sync state; [wire] is its external name. */
    enum class State(val wire: String) {
        NONE("none"),                 // nothing agreed yet
        OK("ok"),                     // current version complete and on disk
        DOWNLOADING("downloading"),
        ERROR("error")                // last cycle failed; the map otherwise lives on
    }

    data class Status(
        val state: State,
        val doneBytes: Long = 0,
        val totalBytes: Long = 0,
        val error: String? = null,
        val online: Boolean? = null,
        val checkedAt: Long = 0
    )

    /** Last fully downloaded version. */
    @Volatile
    var current: PublishedRestaurant? = store.loadCurrent(env.base)
        private set

    @Volatile
    var status: Status = Status(if (current == null) State.NONE else State.OK)
        private set

    private val queue = LinkedBlockingQueue<String>()

    @Volatile
    private var thread: Thread? = null

    @Volatile
    private var target: PublishedRestaurant? = null

    /** Images that arrived with bad content, by sha256, with their retry
     *  cooldown state. */
    private val badFiles = HashMap<String, BadFile>()

    /** Hash of the last body that failed to parse and why; ignored after
     *  [REJECTED_RETRY_MS]. */
    @Volatile
    private var rejected: Rejected? = null

    /** One-shot: the next cycle forgets the per-file cooldowns. */
    @Volatile
    private var retryWaitsNow = false

    private var lastProgressAt = 0L

    /** Spawn the loop and kick the first cycle. */
    fun start() {
        synchronized(this) {
            // start() is idempotent; only the first call creates the thread.
            if (thread != null) return
            store.ensureDirs()
            val t = Thread({ loop() }, "waiter-sync")
            t.isDaemon = true
            t.start()
            thread = t
        }
        requestNow("старт")
    }

    /** Run one cycle as soon as possible. */
    fun requestNow(reason: String) {
        queue.offer(reason)
    }

    /**
     * An explicit retry: drops the cached rejected body and the per-file
     * cooldowns, then runs a cycle as soon as possible.
     */
    fun retryNow(reason: String) {
        // The flag is set before the offer so the cycle woken by it sees the flag.
        retryWaitsNow = true
        rejected = null
        queue.offer(reason)
    }

    private fun loop() {
        while (true) {
            val reason = try {
                // A null poll means the interval passed with no request, so the cycle runs on the
                // timer.
                queue.poll(INTERVAL_MS, TimeUnit.MILLISECONDS) ?: "таймер"
            } catch (_: InterruptedException) {
                // An interrupt ends the loop for good. thread stays set, so start() will not spawn
                // a new one.
                return
            }
            // Requests that pile up during a cycle are collapsed into one, so a burst of
            // requestNow calls runs a single cycle and only the first reason is logged.
            queue.clear()
            try {
                cycle(reason)
            } catch (t: Throwable) {
                // Cycle-level failure: report it but keep the last good
                // version and stay alive for the next cycle.
                val msg = env.explain(t, env.base)
                env.log("Ресторан: ошибка синхронизации — $msg")
                setStatus(status.copy(state = State.ERROR, error = msg))
            }
        }
    }

    /** One cycle: discover → (if new) download → commit. */
    internal fun cycle(reason: String) {
        val base = env.base
        val url = "$base/api/waiter/restaurant"
        val now = env.now()
        if (retryWaitsNow) {
            // A fresh explicit retry: forget per-file cooldowns so any
            // repaired/redelivered image is fetched again right away.
            retryWaitsNow = false
            badFiles.clear()
        }
        // A rejected body is remembered for at most REJECTED_RETRY_MS (one hour); after that its
        // hash is no longer sent, so the server must send the full body again.
        val rejected = this.rejected?.takeIf { now - it.at < REJECTED_RETRY_MS }

        // Which hash to ask about: the rejected body's, else the version
        // being downloaded, else the current one.
        val wanted = rejected?.hash ?: target?.hash ?: current?.hash
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        // Lets the server answer 304 when the body is unchanged.
        if (wanted != null) headers["If-None-Match"] = "\"$wanted\""

        // Discovery result for this cycle.
        var online: Boolean? = status.online
        var cycleError: String? = null
        val authKey = env.refusalKey(base)
        // While the code is still refused, no request is made at all; online keeps the value from
        // the previous status.
        val stillRefused = authKey != null && env.refusalBlocked(authKey, now)
        if (stillRefused) {
            cycleError = CODE_WAIT
        } else {
        var conn: HttpURLConnection? = null
        try {
            conn = HttpFetch.open(url, "GET", headers)
            online = true
            when (conn.responseCode) {
                304 -> {
                    // Unchanged: only a still-rejected body is an error.
                    if (rejected != null) cycleError = rejected.why
                }
                200 -> {
                    // The published body is capped at 2 MiB (2 × 1024 × 1024 bytes).
                    val body = HttpFetch.readText(conn, PublishedRestaurant.MAX_BYTES)
                    val fetched = try {
                        PublishedRestaurant.parse(body, base)
                    } catch (e: RestaurantException) {
                        // Cache this refusal by the body's own declared
                        // identity, so identical retries can get a 304.
                        PublishedRestaurant.hashOf(body)?.let {
                            // When hashOf gives null nothing is cached, so the next cycle
                            // downloads the same bad body again; the rethrow lands in the outer
                            // RestaurantException catch.
                            this.rejected = Rejected(it, badRestaurant(e), env.now())
                        }
                        throw e
                    }
                    this.rejected = null
                    // A body equal to the current version drops any pending target, so a
                    // half-downloaded newer version is abandoned once the server goes back.
                    if (fetched.hash == current?.hash) {
                        target = null
                    } else if (fetched.hash != target?.hash) {
                        target = fetched
                        env.log(
                            "Ресторан: новая версия «${fetched.restaurant.name}» " +
                                "(${fetched.hash.take(12)}), причина: $reason"
                        )
                    }
                }
                401 -> {
                    val body = errorBody(conn)
                    // An "unauthorized" error marks the code as refused.
                    val code = body?.optString("error")
                    // The code is marked refused only for this exact error, and only when there is
                    // a key to mark.
                    if (code == "unauthorized" && authKey != null) {
                        refused(authKey)
                    }
                    // An explicit rejection from the site beats our generic wording.
                    val siteReason = messageOf(body)
                    cycleError = if (siteReason != null) "$BAD_CODE — $siteReason" else BAD_CODE
                }
                else -> {
                    val body = errorBody(conn)
                    cycleError = messageOf(body)
                        ?: "Сервер ответил HTTP ${conn.responseCode}"
                }
            }
        } catch (e: RestaurantException) {
            // got the body, but it is not usable
            online = true
            cycleError = badRestaurant(e)
        } catch (t: Throwable) {
            // Any other failure, including a failed connection or a failed body read, marks the
            // server offline.
            online = false
            cycleError = env.explain(t, url)
        } finally {
            conn?.disconnect()
        }
        }
        val checkedAt = env.now()

        // The same error is logged once, not once per minute while it lasts.
        if (cycleError != null && cycleError != status.error) {
            env.log("Ресторан: $cycleError")
        }

        // If the current version lost files on disk, download them again.
        val keep = current
        // Repair runs only when no new version is pending; it targets the current version itself,
        // and commit then logs it as files fetched again rather than as a new version.
        if (target == null && keep != null &&
            !SyncPlanner.plan(keep, store.existing()).complete
        ) {
            env.log("Ресторан: у текущей версии не хватает картинок — докачиваю")
            target = keep
        }

        val t = target
        if (t == null) {
            // Nothing to download: report the discovery.
            setStatus(
                if (cycleError != null) Status(
                    state = State.ERROR,
                    error = cycleError,
                    online = online,
                    checkedAt = checkedAt
                )
                else Status(
                    state = if (current == null) State.NONE else State.OK,
                    online = online,
                    checkedAt = checkedAt
                )
            )
            return
        }
        download(t, online, checkedAt)
    }

    private fun refused(key: String) = env.refused(key, env.now())

    private class Rejected(val hash: String, val why: String, val at: Long)

    private fun badRestaurant(e: RestaurantException): String =
        "Ресторан с сервера не подходит: ${e.message ?: "?"}"

    private fun errorBody(conn: HttpURLConnection): JSONObject? = runCatching {
        // Error bodies are capped at 16 KiB; a body that is not JSON gives null.
        JSONObject(HttpFetch.readText(conn, 16_384))
    }.getOrNull()

    private fun messageOf(j: JSONObject?): String? {
        if (j == null) return null
        // Only a non-null message counts; it is trimmed, blank becomes null, and it is cut to 200
        // characters.
        val m = (if (j.has("message") && !j.isNull("message")) j.optString("message") else "").trim()
        return m.ifEmpty { null }?.take(200)
    }

    /**
     * Download and verify [t] over whatever is already on disk, delete what is
     * no longer referenced, and adopt it only when complete. Any failure keeps
     * the old [current] and is surfaced through [status].
     */
    private fun download(
        t: PublishedRestaurant,
        online: Boolean?,
        checkedAt: Long
    ) {
        val existing = store.existing()
        val plan = SyncPlanner.plan(t, existing, SyncPlanner.paths(current))
        // Files the plan marks for deletion go before the download starts.
        if (plan.toDelete.isNotEmpty()) store.delete(plan.toDelete)
        if (!plan.complete) {
            // Bytes of partial files already on disk count against the need. Example: 50 MiB
            // missing, 20 MiB of partial files, 100 MiB margin gives 130 MiB required.
            val reusable = plan.toDownload.sumOf { existing[it.partPath] ?: 0L }
            val requiredFree = plan.missingBytes - reusable + SPACE_MARGIN
            // Values below 1 mean the free space is unknown: skip the pre-flight.
            val free = store.usableSpace()
            // The range is 1 to requiredFree - 1, so zero or negative free space skips the check
            // and the download is attempted.
            if (free in 1 until requiredFree) {
                val msg = "Мало места: свободно ${HttpFetch.mb(free)} МБ, нужно ${HttpFetch.mb(requiredFree)} МБ"
                env.log("Ресторан: $msg")
                setStatus(
                    Status(
                        State.ERROR, error = msg, online = online, checkedAt = checkedAt
                    )
                )
                return
            }
            var done = 0L
            val total = plan.missingBytes
            val unverified = ArrayList<SyncFile>()
            setStatus(
                Status(
                    state = State.DOWNLOADING,
                    doneBytes = reusable,
                    totalBytes = total,
                    online = online,
                    checkedAt = checkedAt
                )
            )
            env.log(
                "Ресторан: качаю картинок: ${plan.toDownload.size}, " +
                    "${HttpFetch.mb(total)} МБ"
            )
            for (f in plan.toDownload) {
                val bad = badFiles[f.sha256]
                // If backoffMs gives null the cooldown is zero and the file is tried again right
                // away.
                if (bad != null &&
                    env.now() - bad.at < (backoffMs(bad.failures, BAD_FILE_RETRY_MS) ?: 0L)
                ) {
                    // Still in its cooldown: skipped this cycle.
                    unverified.add(f)
                    continue
                }
                try {
                    HttpFetch.download(f.url, store.file(f.path), f.sha256, f.bytes) { n ->
                        progress(done + n, total)
                    }
                    badFiles.remove(f.sha256)
                } catch (t: Throwable) {
                    // Only verified-bad content escalates the cooldown —
                    // connection, 404 or server downtime must not punish a good image.
                    if (t is HttpFetch.FetchException && t.badContent) {
                        // Failures count up from the previous entry, so each bad delivery moves
                        // the image to a longer cooldown.
                        badFiles[f.sha256] = BadFile(bad?.failures?.plus(1) ?: 1, env.now())
                    }
                    val msg = "Картинка ${f.name.take(12)}… не скачана: " +
                        env.explain(t, f.url)
                    env.log("Ресторан: $msg")
                    setStatus(
                        Status(
                            state = State.ERROR,
                            doneBytes = done,
                            totalBytes = total,
                            error = msg,
                            online = online,
                            checkedAt = checkedAt
                        )
                    )
                    // The first failing file ends the cycle; the remaining files wait for the next
                    // one.
                    return
                }
                done += f.bytes
                progress(done, total)
            }
            if (unverified.isNotEmpty()) {
                val err = "Картинка ${unverified.first().name.take(12)}… пришла с сервера " +
                    "неверной (размер/sha256) — повтор позже; ждут файлов: ${unverified.size}"
                if (err != status.error) env.log("Ресторан: $err")
                setStatus(
                    Status(
                        state = State.ERROR,
                        doneBytes = done,
                        totalBytes = total,
                        error = err,
                        online = online,
                        checkedAt = checkedAt
                    )
                )
                return
            }
        }
        commit(t, online)
    }

    private fun progress(doneBytes: Long, totalBytes: Long) {
        val now = env.now()
        // Progress updates go out at most once per second, but the final update, where doneBytes
        // reaches totalBytes, always goes out.
        if (now - lastProgressAt < 1000 && doneBytes < totalBytes) return
        lastProgressAt = now
        setStatus(
            status.copy(
                state = State.DOWNLOADING,
                doneBytes = doneBytes,
                totalBytes = totalBytes,
                error = null
            )
        )
    }

    /** Re-verify the files on disk and only then let the new version serve. */
    private fun commit(t: PublishedRestaurant, online: Boolean?) {
        // The files on disk are checked again so that a version never becomes current with files
        // missing.
        val recheck = SyncPlanner.plan(t, store.existing())
        if (!recheck.complete) {
            setStatus(
                Status(
                    State.ERROR,
                    error = "После загрузки не хватает файлов: ${recheck.toDownload.size}",
                    online = online,
                    checkedAt = env.now()
                )
            )
            return
        }
        // The version is saved before it is published in memory, and unreferenced files are
        // deleted only after that, so files the old version still needs are not removed before the
        // new one takes over.
        store.saveCurrent(t)
        val previous = current
        current = t
        target = null
        // Files no longer referenced by the adopted version are removed.
        val reclaimed = store.delete(SyncPlanner.unreferenced(t, store.existing()))
        val what = if (previous?.hash == t.hash) "картинки докачаны"
        else "«${t.restaurant.name}» готов (${t.hash.take(12)})"
        env.log(
            "Ресторан: $what" +
                (if (reclaimed > 0) ", удалено файлов: $reclaimed" else "")
        )
        setStatus(Status(State.OK, online = online, checkedAt = env.now()))
        env.changed(true)
    }

    private fun setStatus(s: Status) {
        // Status is a data class, so listeners are notified only when some field actually changes.
        val significant = s != status
        status = s
        if (significant) env.changed(false)
    }

    private class BadFile(val failures: Int, val at: Long)

    companion object {
        /** Normal discovery period. */
        const val INTERVAL_MS = 60_000L

        /** Re-ask even the still-rejected body after this long. */
        const val REJECTED_RETRY_MS = 60 * 60_000L

        /** Free space kept on top of what a download actually needs. */
        const val SPACE_MARGIN = 100L shl 20

        /** Escalating cooldown per image that arrived with bad content. */
        val BAD_FILE_RETRY_MS = longArrayOf(60_000L, 5 * 60_000L, 15 * 60_000L, 60 * 60_000L)

        private const val BAD_CODE = "Код робота неверный или не задан (HTTP 401)"
        private const val CODE_WAIT =
            "Код робота отклонён — следующая попытка через 15 мин " +
                "(или исправьте код в настройках / «Синхронизировать»)"
    }
}
