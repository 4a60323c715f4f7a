/*
 * A one-shot pre-draw hook that reports the hold for one display. It reports only if its raise run
 * is still the service's current one, and it never blocks the draw.
 */
package eu.lanlevik.waiter

import android.view.View
import android.view.ViewTreeObserver

/** Reports the hold as applied on [display] at the next draw of [root], once. */
class WatchRelayoutListener(
    private val root: View,
    private val service: WaiterOverlayService,
    private val run: WaiterOverlayService.RaiseRun,
    private val display: Int,
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        val observer = root.viewTreeObserver
        // The listener removes itself first so that it fires only once. The isAlive check matters
        // because a dead observer throws on removal.
        if (observer.isAlive) observer.removeOnPreDrawListener(
            this,
        )
        // Only the run that is still current reports.
        if (service.raiseRun !== run) return true
        run.timeline?.holdApplied(display)
        return true
    }
}
