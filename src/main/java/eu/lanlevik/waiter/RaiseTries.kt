package eu.lanlevik.waiter

/**
 * Счётчики повторов подъёма: ожиданий касания и застоев.
 */
class RaiseTries(
    private val touchMax: Int = TOUCH_MAX,
    private val stallMax: Int = STALL_MAX
) {
    var stalls = 0
        private set
    var touchWaits = 0
        private set

    /** Ещё один застой: true, пока не исчерпан [stallMax]. */
    fun stall(): Boolean {
        // Once the limit is reached it returns false without counting, so stalls never exceeds
        // stallMax: with 3 it gives three trues, then false.
        if (stalls >= stallMax) return false
        stalls++
        return true
    }

    /** Сбрасывает оба счётчика. */
    fun reset() { touchWaits = 0; stalls = 0 }

    /** Ещё одно ожидание касания: true, пока не исчерпан [touchMax]. */
    fun waitForTouch(): Boolean {
        if (touchWaits >= touchMax) return false
        touchWaits++
        return true
    }

    /**
     * Resets only the touch waits and keeps the stall count.
     */
    fun resetTouchWaits() { touchWaits = 0 }

    companion object {
        const val TOUCH_MAX = 10

        const val STALL_MAX = 3
    }
}
