package eu.lanlevik.waiter

/**
 * Tracks the one animation that may play at a time and the quiet period held after it.
 *
 * A durational animation runs its [Kind.durationMs] and is followed by the quiet period. A kind
 * without a duration ([Kind.MAPS]) runs until [end] is called.
 */
class PeekState(
    /** Gap held after each animation, so it does not chain into the next. */
    private val quietMs: Long = 60_000L,
) {
    /**
     * Only MAPS sets dinerbotAfter.
     */
    enum class Kind(val durationMs: Long?, val dinerbotAfter: Boolean = false) {
        LOOK(durationMs = 30_000L),
        CHARGE(durationMs = 60_000L),
        // No duration: ends only when [end] is called.
        MAPS(durationMs = null, dinerbotAfter = true),
    }

    var kind: Kind? = null
        private set

    /** When the last animation ended with a quiet window; -1 when there is none. */
    private var endedAt = -1L

    val active: Boolean get() = kind != null

    /** When the screen may take another call after starting [k]; never for a kind without a duration. */
    fun quietUntil(k: Kind, now: Long): Long =
        k.durationMs?.let { now + it + quietMs } ?: Long.MAX_VALUE

    /** Cuts [until] down to the quiet window when the current animation has no duration;
     *  otherwise leaves it as it is. */
    fun cancelledUntil(until: Long, now: Long): Long =
        if (kind == null) until
        else if (kind?.durationMs == null) minOf(until, now + quietMs)
        else until

    /**
     * Records no end time, so no new quiet window starts. An earlier window from [end] stays in
     * place.
     */
    fun cancel() {
        kind = null
    }

    /** End the current animation and return it. [quiet]=false ends it without holding a quiet window. */
    fun end(now: Long, quiet: Boolean = true): Kind? {
        val k = kind ?: return null
        kind = null
        // With quiet=false, any earlier window is dropped too.
        endedAt = if (quiet) now else -1L
        return k
    }

    fun quietLeft(now: Long): Long {
        // While something is playing, the full quiet period is reported no matter how long it has
        // run.
        if (kind != null) return quietMs
        // With quietMs 60000 and the end 15000 ms ago, 45000 ms are left.
        if (endedAt >= 0 && now - endedAt < quietMs) return quietMs - (now - endedAt)
        return 0
    }

    /** @return false when something is already playing (caller should say so and not fire). */
    fun start(k: Kind): Boolean {
        // A running animation is never replaced; the new one is refused.
        if (kind != null) return false
        kind = k
        return true
    }
}
