/*
 * Chooses the retry delays: the cold series of four (3 s up to 40 s) or the warm pair (3 s and 10
 * s).
 */
package eu.lanlevik.waiter

/**
 * Расписание попыток подъёма, в миллисекундах.
 */
object RaiseSchedule {

    private val WARM = longArrayOf(3_000L, 10_000L)

    private val COLD = longArrayOf(3_000L, 10_000L, 20_000L, 40_000L)

    /** Аптайм меньше этого считается холодным стартом. */
    const val COLD_UPTIME_MS = 10 * 60 * 1000L

    /** Всегда возвращает копию, чтобы никто не испортил общий ряд. */
    fun after(atStart: Boolean, uptimeMs: Long, running: Boolean?): LongArray = when {
        // The cold series is chosen when running is false, when uptime is under ten minutes, or at
        // start with running unknown. For example, atStart with one hour of uptime and running
        // null gives COLD.
        running == false -> COLD.copyOf()
        uptimeMs < COLD_UPTIME_MS -> COLD.copyOf()
        atStart && running == null -> COLD.copyOf()
        else -> WARM.copyOf()
    }
}
