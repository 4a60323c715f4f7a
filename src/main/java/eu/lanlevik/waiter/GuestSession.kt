package eu.lanlevik.waiter

/**
 * The guest's session and its reset timer.
 *
 * A session holds which table the guest is at, which language the guest chose,
 * and when the kiosk was last touched. No touch for [idleMs] clears the session.
 */
class GuestSession(
    private val idleMs: Long = IDLE_MS,
    private val newId: () -> String = SessionId::generate,
) {

    var id = newId()
        private set

    /** When the session was last touched. -1 = not touched since the last reset. */
    private var lastActivity = -1L

    private var robotTable: String? = null
    private var chosenTable: String? = null

    /** The language the session is on. Null = the guest has not chosen one yet. */
    var lang: String? = null

    /** Where the guest said they are, otherwise where the robot was put. */
    val table: String? get() = chosenTable ?: robotTable

    /** True once anybody has touched it since the last reset. */
    val used: Boolean get() = lastActivity >= 0

    /** Where the kiosk physically is. */
    fun robotAt(table: String?) {
        robotTable = table
    }

    /** Somebody touched it. */
    fun touch(now: Long) {
        lastActivity = now
    }

    /** Called on every clock tick. True exactly once per session, when it expires. */
    fun tick(now: Long): Boolean {
        val last = lastActivity
        // Never expires before the first touch. Example: touched at 1,000 with the default 180,000
        // ms, it expires at tick 181,000.
        if (last < 0 || now - last < idleMs) return false
        // reset() sets lastActivity to -1, so later ticks return false until the next touch.
        reset()
        return true
    }

    /**
     * A fresh session: new id, no language, [table] as the chosen table, and an
     * idle timer that has not started yet. Returns the new id.
     */
    fun reset(table: String? = null): String {
        id = newId()
        lang = null
        // The robot's table survives a reset. Only the guest's choice is replaced.
        chosenTable = table
        lastActivity = -1
        return id
    }

    /**
     * Null falls back to the robot's table.
     */
    fun chooseTable(table: String?) {
        chosenTable = table
    }

    companion object {
        /** Three minutes without a touch. */
        const val IDLE_MS = 3L * 60_000
    }
}
