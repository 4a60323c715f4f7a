package eu.lanlevik.waiter

/**
 * Когда отдавать главный экран: сразу или после того, как закончится помеха.
 */
object MainSwap {

    enum class Do {
        /** Помех нет — отдавать. */
        SWAP,

        /** Повторить попытку. */
        RETRY,

        /** Сначала дождаться закрытия панели. */
        AFTER_PANEL,

        /** Сначала дождаться отпускания. */
        AFTER_LIFT
    }

    fun decide(
        first: Boolean,
        active: Boolean,
        held: Boolean,
        panelOpen: Boolean,
        tries: RaiseTries
    ): Do = when {
        // Order sets priority. Thanks to short-circuiting, waitForTouch() is called only when
        // first and active. An open panel outranks a hold.
        first && active && tries.waitForTouch() -> Do.RETRY
        panelOpen -> Do.AFTER_PANEL
        held -> Do.AFTER_LIFT
        else -> Do.SWAP
    }
}
