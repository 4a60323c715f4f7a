package eu.lanlevik.waiter

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/**
 * The app as a user starts it on the tablet: the Application (made by Robolectric from the
 * manifest), the server setting pointed at the stand-in, the launcher activity with the
 * permissions granted as a user grants them, then the overlay service it starts.
 */
class Kiosk(val server: StandIn) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var service: WaiterOverlayService

    /** Opens the launcher activity, answers its questions and starts the service it asks for. */
    fun start(): Kiosk {
        Core.prefs.server = server.base
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = kiosk.get()
        // the microphone: the kiosk asks, the user taps "allow" in the system dialog
        activity.findViewById<View>(R.id.btnPrimary)!!.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // the overlay: the kiosk sends the user to the system screen, who turns it on and comes back
        activity.findViewById<View>(R.id.btnPrimary)!!.performClick()
        ShadowSettings.setCanDrawOverlays(true)
        kiosk.pause().resume()
        // the kiosk has started the service and closed itself
        check(activity.isFinishing)
        kiosk.stop().destroy()
        val started = shadowOf(app).nextStartedService
        assertEquals(WaiterOverlayService::class.java.name, started.component?.className)
        service = Robolectric.buildService(WaiterOverlayService::class.java, started).create().startCommand(0, 1).get()
        return this
    }

    /** Waiter's main window, as the window manager holds it (beside a raise's covers). */
    val root: View get() = windows().first { it.findViewById<View>(R.id.guest) != null }
    val guest: GuestScreenView get() = root.findViewById<GuestScreenView>(R.id.guest)!!
    val controller: WaiterController get() = service.waiter!!

    /** A view of the main window by its id, its text, a tap on it. */
    fun view(id: Int): View = root.findViewById(id)!!
    fun text(id: Int) = (view(id) as TextView).text.toString()
    fun click(id: Int) = view(id).performClick()
    /** The staff type [digits] on the PIN pad. */
    fun pin(digits: String) = digits.forEach { click(R.id::class.java.getField("k$it").getInt(null)) }
    /** The staff open the operator menu: the gear, then the PIN. */
    fun operatorMenu() { click(R.id.btnGear); pin(PinGate.DEFAULT) }

    /** The guest taps the synced venue's welcome page. */
    fun enterMenu() {
        waitUntil("the venue's welcome page") { find(root, "BISTRO POD LIPĄ") != null }
        tap(root, "BISTRO POD LIPĄ")
    }

    /** From the open dish's sheet to the order's confirmation: one [dish] to [table] (its label), in Polish. */
    fun checkout(dish: String, table: String) {
        tap(root, addText(dish, 1))
        tap(root, GuestText.of(GuestText.W.ORDER, "pl"))
        waitUntil("the tables") { find(root, table) != null }
        tap(root, table)
        tap(root, GuestText.of(GuestText.W.NEXT, "pl"))
        waitUntil("the confirmation") { find(root, GuestText.of(GuestText.W.CONFIRM, "pl")) != null }
    }

    /** The views the app has added to the window manager. */
    fun windows(): List<View> =
        (shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl).views

    fun stop() {
        runCatching { service.onDestroy() }
        server.stop()
    }

    companion object {
        /** A landscape tablet, as on the robot. */
        const val TABLET = "w1280dp-h800dp-land-mdpi"

        /** A test's whole life with the app: the stand-in and the started kiosk, both stopped after. */
        fun session(test: (Kiosk) -> Unit) {
            val kiosk = Kiosk(StandIn.start())
            try {
                test(kiosk.start())
            } finally {
                kiosk.stop()
            }
        }

        /** Runs the main looper (and its clock) while background threads do their work. */
        fun runFor(ms: Long) {
            val until = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < until) step()
        }

        fun waitUntil(what: String, timeoutMs: Long = 30_000, ok: () -> Boolean) {
            val until = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < until) {
                step()
                if (ok()) return
            }
            fail("not within ${timeoutMs} ms: $what")
        }

        private fun step() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }

        /** The first shown view under [root] whose text is [text]. */
        fun find(root: View, text: String): View? {
            if (root.visibility != View.VISIBLE) return null
            if (root is TextView && root.text?.toString() == text) return root
            if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
            return null
        }

        /** Taps the view showing [text] (or the nearest clickable parent that holds it). */
        fun tap(root: View, text: String) {
            var v: View? = find(root, text) ?: fail("no view shows \"$text\"") as View
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            (v ?: fail("nothing to tap for \"$text\"") as View).performClick()
        }

        /** Draws [view] as it lies out at its size into a PNG. */
        fun png(view: View, file: File) {
            val w = view.width.takeIf { it > 0 } ?: 1280
            val h = view.height.takeIf { it > 0 } ?: 800
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
