/*
 * Drives the kiosk's operator screens end to end under Robolectric on a tablet configuration, each
 * test inside Kiosk.session with its stub server. The first test waits for the restaurant and the
 * robot, opens the PIN gate from the gear and then the menu's robot and sync lines. It then forces
 * a sync that picks up an edited restaurant.json and lets the menu close on its own once idle. The
 * second reaches settings through the operator menu and checks two refusals from save. It then
 * makes one save that stores the PIN, autostart, the announcement volume and the server.
 */
package eu.lanlevik.waiter

import android.os.Looper
import android.view.View
import android.widget.EditText
import eu.lanlevik.waiter.Kiosk.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// The staff's jobs behind the gear and the PIN.


/** Operator access and menu: the PIN with its lockout, the menu's lines, sync now, idle close. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class OperatorJobTest {
    @Test
    fun pinOpensTheMenuWhichShowsRobotAndSyncAndClosesWhenIdle() = Kiosk.session { k ->
        waitUntil("the restaurant and the robot") { Core.restaurants.current != null && k.controller.online }
        k.click(R.id.btnGear)
        assertEquals(View.VISIBLE, k.view(R.id.pin).visibility)
        k.pin("1234")
        // Any PIN but the stored one counts as one wrong try, so the first miss leaves four of the
        // five tries PinGate allows.
        assertEquals(k.app.getString(R.string.pin_wrong, 4), k.text(R.id.pinMessage))
        k.pin(PinGate.DEFAULT)
        assertEquals(View.VISIBLE, k.view(R.id.menu).visibility)
        assertTrue(k.text(R.id.robotStatus).startsWith(k.app.getString(R.string.robot_idle)))
        assertTrue(k.text(R.id.syncStatus).startsWith(k.app.getString(R.string.sync_line_ok, "Bistro Pod Lipą", 7, 4, "pl, en")))

        // a new version published: "sync now" takes it at once
        k.server.file("restaurant.json").let { it.writeText(it.readText().replace("Bistro Pod Lipą", "Bistro Nad Lipą")) }
        k.click(R.id.btnSync)
        assertEquals(k.app.getString(R.string.sync_requested), k.text(R.id.toast))
        waitUntil("the new version") { k.text(R.id.syncStatus).startsWith("Bistro Nad Lipą") }
        // The forced sync is logged with the operator as its reason, which tells it apart from a
        // scheduled one.
        assertTrue(Core.log.lines().any { "причина: оператор" in it })

        // Advancing the main looper a second past OPERATOR_IDLE_MS with no touch lets the idle
        // close fire, and it hides the whole operator layer, not just the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainWindow.OPERATOR_IDLE_MS + 1_000))
        assertEquals(View.GONE, k.view(R.id.operator).visibility)
    }
}

/** Settings: the save checks, then a save that changes the server, the PIN and autostart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class SettingsJobTest {
    @Test
    fun settingsSaveWithTheirChecks() = Kiosk.session { k ->
        waitUntil("the restaurant") { Core.restaurants.current != null }
        k.operatorMenu()
        k.click(R.id.btnSettings)
        assertEquals(View.VISIBLE, k.view(R.id.settings).visibility)
        val server = k.view(R.id.editServer) as EditText
        // The field opens filled with the base the app currently uses.
        assertEquals(k.server.base, server.text.toString())

        // An empty server is refused on its own, before the PIN is looked at.
        server.setText("")
        k.click(R.id.btnSave)
        assertEquals(k.app.getString(R.string.server_empty), k.text(R.id.settingsMessage))
        server.setText(k.server.base)
        (k.view(R.id.editPin) as EditText).setText("12")
        k.click(R.id.btnSave)
        assertEquals(k.app.getString(R.string.pin_invalid), k.text(R.id.settingsMessage))
        // A refused save writes nothing, so the stored PIN is still the default.
        assertEquals(PinGate.DEFAULT, Core.prefs.pin)

        (k.view(R.id.editPin) as EditText).setText("4321")
        k.click(R.id.autoOff)
        // One step down from 80, the value AnnounceVolume.step(80, false) gives, which is 70 by
        // its rules.
        k.click(R.id.announceDown)
        // No scheme, a port and a trailing slash: normalizing keeps the given port, adds http for
        // this private address and drops the slash, so it matches the server's base.
        server.setText("127.0.0.1:${k.server.port}/")
        k.click(R.id.btnSave)
        assertEquals(k.app.getString(R.string.settings_saved), k.text(R.id.toast))
        assertEquals("4321", Core.prefs.pin)
        assertFalse(Core.prefs.autostart)
        assertEquals(AnnounceVolume.step(80, false), Core.prefs.announceVolume)
        // the same server, spelt otherwise: the app keeps working with it
        assertEquals(k.server.base, Core.prefs.serverBase)
        // After a good save the screen goes back to the operator menu.
        assertEquals(View.VISIBLE, k.view(R.id.menu).visibility)
    }
}
