package eu.lanlevik.waiter

/**
 * Отдельные счётчики повторов для [RaiseRetry.Kind.BOTH] и для остальных видов.
 */
class RaiseTriesByKind {
    /**
     * BOTH keeps its own counters, so its retries do not use up the budget of the other kinds.
     */
    private val both = RaiseTries()
    private val main = RaiseTries()

    fun of(kind: RaiseRetry.Kind): RaiseTries =
        if (kind == RaiseRetry.Kind.BOTH) both else main

    fun reset() {
        both.reset()
        main.reset()
    }
}
