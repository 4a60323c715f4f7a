package eu.lanlevik.waiter

/** Fades the shown pane in when called with true. */
internal class PictureFadeIn(

    private val shown: Array<ImagePane?>,
) : Function2<Boolean, String, Unit> {
    override fun invoke(show: Boolean, lang: String) {
        // Reads slot 0 at call time. A null pane or false does nothing.
        if (show) shown[0]?.animate()?.alpha(1f)?.setDuration(220)
    }
}
