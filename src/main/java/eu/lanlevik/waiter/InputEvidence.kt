package eu.lanlevik.waiter

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceControl
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches a view being drawn for the first time and reports the uptime from which it can
 * be treated as touchable.
 */
object InputEvidence {
    const val COMMIT_WAIT_MS = 1000L
    const val ASYNC_MARGIN_MS = 500L
    const val COMMIT_MARGIN_MS = 300L
    const val SYNC_MARGIN_MS = 150L


    fun watch(root: View, onTouchable: (Long) -> Unit) {
        root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val vto = root.viewTreeObserver
                // Removed at once so only the first draw is reported; removing from a dead
                // observer would throw.
                if (vto.isAlive) vto.removeOnPreDrawListener(this)
                val now = SystemClock.uptimeMillis()
                // On Android 13+ wait for the frame's transaction to be committed.
                if (Build.VERSION.SDK_INT < 33 || !afterCommit(root, now, onTouchable))
                    // Otherwise a fixed margin from now, longer from Android 10 on.
                    onTouchable(now + if (Build.VERSION.SDK_INT >= 29) ASYNC_MARGIN_MS else SYNC_MARGIN_MS)
                // True lets this draw go ahead.
                return true
            }
        })
    }

    /**
     * Reports the touchable time once the transaction applied with the next draw has been
     * committed, or after COMMIT_WAIT_MS if no commit is reported.  Returns false when no
     * such transaction could be set up.
     */
    @android.annotation.TargetApi(33)
    private fun afterCommit(root: View, now: Long, onTouchable: (Long) -> Unit): Boolean = try {
        val surface = root.rootSurfaceControl
        if (surface == null) {
            false
        } else {
            var told = false
            // Reports only once, whichever of commit and fallback comes first.
            val tell: (Long) -> Unit = { atUptime -> if (!told) { told = true; onTouchable(atUptime) } }
            val ui = Handler(Looper.getMainLooper())
            val waiting = Runnable { tell(now + COMMIT_WAIT_MS) }
            val transaction = SurfaceControl.Transaction()
            transaction.addTransactionCommittedListener(root.context.mainExecutor) {
                ui.removeCallbacks(waiting)
                // The margin counts from the commit, not from the draw.
                tell(SystemClock.uptimeMillis() + COMMIT_MARGIN_MS)
            }
            // The result of applyTransactionOnDraw is returned, so if it refuses the transaction,
            // watch uses the fixed margin instead.
            surface.applyTransactionOnDraw(transaction).also {
                // The fallback is armed only when the transaction was accepted.
                if (it) ui.postDelayed(waiting, COMMIT_WAIT_MS)
            }
        }
    } catch (_: Throwable) {
        // Any failure falls back to the fixed margin.
        false
    }
}
