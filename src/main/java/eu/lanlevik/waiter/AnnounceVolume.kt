/*
 * Rounds an announcement volume to whole tens between 0 and 100 and scales it to a device level
 * where any nonzero step stays audible.
 */
package eu.lanlevik.waiter

object AnnounceVolume {
    const val DEFAULT_PERCENT = 80
    const val STEP = 10

    fun normalize(percent: Int): Int {
        val clamped = percent.coerceIn(0, 100)
        // Rounds half up, so 45 becomes 50 and 44 becomes 40.
        return ((clamped + STEP / 2) / STEP) * STEP
    }

    fun step(percent: Int, up: Boolean): Int =
        normalize(normalize(percent) + if (up) STEP else -STEP)

    fun level(percent: Int, max: Int): Int {
        if (max <= 0) return 0
        val p = normalize(percent)
        if (p == 0) return 0
        // For example, 10 percent with max 7 gives (70 + 50) / 100 = 1, and the floor of 1 keeps a
        // low nonzero setting from rounding to silence.
        return ((p * max + 50) / 100).coerceIn(1, max)
    }
}
