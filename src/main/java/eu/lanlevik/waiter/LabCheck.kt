package eu.lanlevik.waiter

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Проверка, стоит ли на устройстве (и запущено ли) лабораторное или монолитное приложение.
 * Результат держится в кэше [CACHE_MS].
 */
object LabCheck {
    enum class App(val pkg: String) { LAB("com.lanlevik.lab"), MONOLITH("eu.lanlevik.monolith") }
    /** Нет / установлено / установлено и запущено. */
    enum class State { ABSENT, INSTALLED, RUNNING }
    /** Найденное приложение и его состояние. */
    data class Conflict(val app: App, val state: State)

    private const val CACHE_MS = 10_000L
    private const val EXTRA_SHOW_LAB = "show_lab"

    private var cached: Conflict? = null
    private var cachedAt = -1L

    /** Есть ли такое приложение на устройстве (и крутится ли); ответ кэшируется, в том числе пустой. */
    fun conflict(ctx: Context): Conflict? {
        val now = SystemClock.elapsedRealtime()
        // A cached null is also returned. cachedAt, not cached, marks a valid entry, and -1 means
        // nothing has been checked yet.
        if (cachedAt >= 0 && now - cachedAt < CACHE_MS) return cached
        // On a cache miss every app is probed, so one call does a package lookup and maybe a
        // service scan per app.
        val states = App.values().associateWith { state(ctx, it) }
        val fresh = worst(states)
        cached = fresh
        cachedAt = now
        return fresh
    }

    /** Хуже всех — тот, кто уже работает; при равенстве монолит важнее лаборатории. */
    fun worst(states: Map<App, State>): Conflict? {
        // States are checked in priority order, so a running lab beats an installed monolith.
        // Within one state the monolith comes first.
        for (s in listOf(State.RUNNING, State.INSTALLED))
            listOf(App.MONOLITH, App.LAB).firstOrNull { states[it] == s }?.let { return Conflict(it, s) }
        return null
    }

    private fun state(ctx: Context, app: App): State = when {
        // Any exception from the lookup, not only "not found", counts as absent.
        runCatching { ctx.packageManager.getPackageInfo(app.pkg, 0) }.isFailure -> State.ABSENT
        running(ctx, app) -> State.RUNNING
        else -> State.INSTALLED
    }

    @Suppress("DEPRECATION")
    private fun running(ctx: Context, app: App): Boolean = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only running services are scanned, capped at 200. An app with no service reads as
        // INSTALLED, and any failure reads as not running.
        am.getRunningServices(200)?.any { it.service.packageName == app.pkg } == true
    }.getOrDefault(false)

    /** Открыть приложение; лабораторному — с просьбой показать экран лаборатории. */
    fun open(ctx: Context, app: App): Boolean = runCatching {
        ctx.packageManager.getLaunchIntentForPackage(app.pkg)?.apply {
            // Needed when ctx is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (app == App.LAB) putExtra(EXTRA_SHOW_LAB, true)
        }?.also { ctx.startActivity(it) } != null
    }.getOrDefault(false)
}
