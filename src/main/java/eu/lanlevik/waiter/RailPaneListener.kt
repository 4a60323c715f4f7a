package eu.lanlevik.waiter

/** Pane callback for the rail; does nothing. */
internal object RailPaneListener : Function2<Boolean, String, Unit> {
    /**
     * Both arguments are ignored. The rail reacts to no pane change.
     */
    override fun invoke(ok: Boolean, why: String) {
    }
}
