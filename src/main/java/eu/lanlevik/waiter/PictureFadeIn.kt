package eu.lanlevik.waiter

/** Fades the shown pane in when called with true. */
internal class PictureFadeIn(

    private val shown: Array<ImagePane?>,
) : Function2<Boolean, String, Unit> {
    override fun invoke(ok: Boolean, why: String) {
        // Reads slot 0 at call time. A null pane or false does nothing.
        if (ok) shown[0]?.animate()?.alpha(1f)?.setDuration(220)
    }
}
