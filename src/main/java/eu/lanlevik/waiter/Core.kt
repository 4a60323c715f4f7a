/*
 * Core holds process-wide state. init builds Prefs, RestaurantStore, RestaurantSync and Heartbeat
 * from the application context, and ensureRunning then starts sync, the heartbeat and a
 * once-a-minute volume log. log, error and setUpdateInfo record events and call notifyChanged,
 * which merges change bits into pending and posts a single flush to the main looper. flush then
 * hands the merged bits to every listener. init must run before ensureRunning and before anything
 * reads the lateinit fields.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Синглтон на процесс: состояние, которое живёт дольше Activity.
 */
object Core {
    private const val TAG = "Waiter"

    /**
     * These fields are set only in init, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Context private set
    lateinit var prefs: Prefs private set
    lateinit var store: RestaurantStore private set
    lateinit var restaurants: RestaurantSync private set
    lateinit var heartbeat: Heartbeat private set

    val log = LogBuffer(100)

    @Volatile var updateInfo: VersionInfo? = null
        private set
    @Volatile var lastError: String? = null

    @Volatile var showing: BigFrame? = null

    @Volatile var contentDisplay: Int? = null

    @Volatile var bigScreenShown = false

    /** Биты для [notifyChanged]. */
    const val CHANGED_CONTENT = 1
    const val CHANGED_SYNC = 2
    const val CHANGED_UPDATE = 4
    const val CHANGED_LOG = 8

    private val listeners = CopyOnWriteArraySet<Listener>()
    private val main = Handler(Looper.getMainLooper())
    /** Изменения копятся и рассылаются слушателям одним проходом в главном потоке. */
    private var pending = 0
    private val flush = Runnable {
        // The bits are taken and reset inside the lock. Example: CHANGED_LOG and then CHANGED_SYNC
        // arriving before flush runs give one callback with what = 10.
        val what = synchronized(this) {
            val p = pending
            pending = 0
            p
        }
        // A listener that throws is logged to logcat, and the remaining listeners are still
        // called.
        for (l in listeners) runCatching { l.onCoreChanged(what) }.onFailure { Log.w(TAG, "listener", it) }
    }

    /** Раз в минуту пишет уровень громкости в журнал. */
    private val volumeWatch = object : Runnable {
        override fun run() {
            MediaVolume.logLevel()
            // The runnable reposts itself, so after ensureRunning posts it once it repeats every
            // 60 seconds on the main looper.
            main.postDelayed(this, 60_000L)
        }
    }

    fun init(context: Context) {
        // A repeat call is ignored, so app and the objects built from it are never replaced.
        if (::app.isInitialized) return
        app = context.applicationContext
        prefs = Prefs(app)
        DeviceCode.prefs = prefs
        store = RestaurantStore(app.filesDir)
        restaurants = RestaurantSync(store, SyncEnv)
        heartbeat = Heartbeat(app, restaurants)
    }

    @Volatile private var started = false

    /** Запускает фоновые действия ровно один раз за жизнь процесса. */
    fun ensureRunning() {
        if (started) return
        started = true
        log("Lanlevik Waiter ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) запущен; ${TrustedRoots.describe()}; сервер ${prefs.serverBase}, код робота ${DeviceCode.logState()}")
        restaurants.start()
        heartbeat.start()
        // Следим за уровнем громкости.
        main.post(volumeWatch)
    }

    fun log(text: String) {
        Log.i(TAG, text)
        log.add(LogBuffer.stamp(text))
        notifyChanged(CHANGED_LOG)
    }

    /**
     * Как [log], но повторы одной и той же строки сворачиваются в журнале.
     */
    fun logRepeating(text: String) {
        Log.i(TAG, text)
        log.addCollapsing(LogBuffer.stamp(text))
        notifyChanged(CHANGED_LOG)
    }

    fun error(text: String) {
        lastError = text
        log(text)
    }

    fun setUpdateInfo(info: VersionInfo?) {
        // Equal info does nothing: no log line and no notification. Switching from a version to
        // null notifies without logging.
        if (info == updateInfo) return
        updateInfo = info
        if (info != null) log("Обновление: на сервере версия ${info.versionName} (${info.versionCode})")
        notifyChanged(CHANGED_UPDATE)
    }

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    fun notifyChanged(what: Int) {
        val wasEmpty = synchronized(this) {
            val empty = pending == 0
            pending = pending or what
            empty
        }
        // Only the call that finds pending empty posts flush. Later calls just add bits until
        // flush resets pending to zero.
        if (wasEmpty) main.post(flush)
    }

    fun interface Listener {
        fun onCoreChanged(what: Int)
    }

    /**
     * Граница между кодом синхронизации и Android-частью: [RestaurantSync]
     * берёт отсюда всё, что зависит от Context.
     */
    private object SyncEnv : RestaurantSync.Env {
        override val base get() = prefs.serverBase
        /**
         * elapsedRealtime counts from boot, including sleep, so CodeRefusal intervals don't shift
         * when the wall clock is changed.
         */
        override fun now() = SystemClock.elapsedRealtime()
        override fun log(text: String) = Core.log(text)
        override fun changed(restaurant: Boolean) =
            notifyChanged(if (restaurant) CHANGED_CONTENT else CHANGED_SYNC)
        override fun explain(t: Throwable, url: String) = HttpFetch.explain(app, t, url)
        override fun refusalKey(base: String) = DeviceCode.refusalKey(base)
        override fun refusalBlocked(key: String, now: Long) = codeRefusal.blocked(key, now)
        override fun refused(key: String, now: Long) = codeRefusal.refused(key, now)
    }

    val codeRefusal = CodeRefusal()
}
