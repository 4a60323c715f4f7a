@file:JvmName("ImagePaneKt")

package eu.lanlevik.waiter

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// The decoding happens in one thread of its own, and everything that turns the result
// into something on the screen is posted back to the main thread.
val decoder: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "waiter-decoder").apply { isDaemon = true } }
/**
 * Blocks posted here from the decoding thread run on the main thread, where the views may be
 * touched.
 */
internal val mainHandler = Handler(Looper.getMainLooper())
