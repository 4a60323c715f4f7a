package eu.lanlevik.waiter

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import eu.lanlevik.waiter.Kiosk.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

// Dinerbot (the robot maker's app), the maps, quit and autostart: Waiter steps aside and comes back on top.


/** Dinerbot and the maps program as the tablet has them: each with a launcher activity. */
private fun Kiosk.install(pkg: String) {
    val activity = ComponentName(pkg, "$pkg.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(activity)
    shadowOf(app.packageManager).addIntentFilterForActivity(activity,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** The package of the app Waiter last opened. */
private fun Kiosk.opened(): String? = shadowOf(app).nextStartedActivity?.component?.packageName

private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waiter's main window is the top one and nothing else of the raise is left. */
private fun Kiosk.onTop() = windows().size == 1 && windows().last().findViewById<View>(R.id.guest) != null

/** Dinerbot opens and Waiter is gone until [ms] are up; then it is back on top, and the series is logged. */
private fun stepsAsideThenComesBack(k: Kiosk, ms: Long, why: String) {
    assertEquals(WaiterOverlayService.DINERBOT_PACKAGE, k.opened())
    assertTrue(k.windows().isEmpty())
    pass(ms - 1_000)
    assertTrue(k.windows().isEmpty())
    pass(1_000)
    waitUntil("Waiter back on top") { k.onTop() }
    // the series goes on while Dinerbot may come back: its one line when it is over
    pass(RaiseSchedule.after(false, 0, null).last() + 1_000)
    assertTrue(Core.log.lines().any { "Окна наверху после DINERBOT ($why): +0" in it && "прервана" !in it })
    assertTrue(k.onTop())
}

/** Peek and charge: Dinerbot opens, Waiter steps aside and is back on top when the time is up. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class DinerbotJobTest {
    @Test
    fun peekAndChargeOpenDinerbotAndWaiterComesBackOnTop() = Kiosk.session { k ->
        waitUntil("the restaurant") { Core.restaurants.current != null }
        k.operatorMenu()
        k.click(R.id.btnPeek)
        assertEquals(k.app.getString(R.string.dinerbot_missing), k.text(R.id.toast))

        k.install(WaiterOverlayService.DINERBOT_PACKAGE)
        k.click(R.id.btnPeek)
        stepsAsideThenComesBack(k, PeekState.Kind.LOOK.durationMs!!, "Dinerbot")

        k.operatorMenu()
        k.click(R.id.btnCharge)
        k.click(R.id.btnYes)
        stepsAsideThenComesBack(k, PeekState.Kind.CHARGE.durationMs!!, "зарядка")
    }
}

/** Maps: the maps program opens, a bubble stands over it, and the bubble brings Waiter back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class MapsJobTest {
    @Test
    fun mapsOpenAndTheBubbleBringsWaiterBack() = Kiosk.session { k ->
        waitUntil("the restaurant") { Core.restaurants.current != null }
        k.install(WaiterOverlayService.MAPS_PACKAGE)
        k.operatorMenu()
        k.click(R.id.btnMaps)
        k.click(R.id.btnYes)
        assertEquals(WaiterOverlayService.MAPS_PACKAGE, k.opened())
        assertTrue(WaiterOverlayService.mapsOpen)
        val bubble = k.windows().single()
        assertEquals(k.app.getString(R.string.bubble), (bubble as TextView).text.toString())
        // the maps have no time limit
        pass(5 * 60_000)
        assertEquals(listOf(bubble), k.windows())

        bubble.performClick()
        assertFalse(WaiterOverlayService.mapsOpen)
        waitUntil("Waiter back on top") { k.onTop() }
    }
}

/** Quit: Waiter goes down and is marked closed; the cabinet's open request brings it back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class QuitJobTest {
    @Test
    fun quitTakesWaiterDownAndTheCabinetOpensItAgain() = Kiosk.session { k ->
        waitUntil("the restaurant") { Core.restaurants.current != null }
        k.operatorMenu()
        k.click(R.id.btnQuit)
        assertEquals(k.app.getString(R.string.quit_confirm, 15), k.text(R.id.confirmText))
        k.click(R.id.btnYes)
        assertTrue(k.windows().isEmpty())
        assertTrue(Core.prefs.closedByOperator && shadowOf(k.service).isStoppedBySelf)
        k.service.onDestroy()

        // the cabinet hears of it at once, and a tester there asks to open Waiter again
        val last = k.server.file("heartbeat-last.json")
        waitUntil("a heartbeat of the closed Waiter") {
            last.exists() && JSONObject(last.readText()).getJSONObject("overlay").getBoolean("closed_by_operator")
        }
        k.server.file("open-request.txt").writeText("r1")
        waitUntil("the service started again", Heartbeat.CLOSED_INTERVAL_MS + 5_000) {
            shadowOf(k.app).peekNextStartedService() != null
        }
        k.service = Robolectric.buildService(WaiterOverlayService::class.java, shadowOf(k.app).nextStartedService)
            .create().startCommand(0, 1).get()
        waitUntil("Waiter on top") { k.onTop() }
        assertFalse(Core.prefs.closedByOperator)
        assertTrue(Core.log.lines().any { "Кабинет: открываю Waiter (запрос r1)" in it })
    }
}

/** Autostart: after the device boots, Waiter starts through the launcher's checks, only with autostart on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class AutostartJobTest {
    @Test
    fun bootStartsWaiterWhenAutostartIsOn() {
        val k = Kiosk(StandIn.start())
        try {
            Core.prefs.server = k.server.base
            shadowOf(k.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ShadowSettings.setCanDrawOverlays(true)
            Core.prefs.autostart = false
            k.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            pass(1_000)
            assertNull(shadowOf(k.app).nextStartedActivity)

            Core.prefs.autostart = true
            k.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            pass(1_000)
            val launch = shadowOf(k.app).nextStartedActivity
            assertEquals(KioskActivity::class.java.name, launch.component?.className)
            val kiosk = Robolectric.buildActivity(KioskActivity::class.java, launch).setup()
            assertTrue(kiosk.get().isFinishing)
            kiosk.pause().stop().destroy()
            k.service = Robolectric.buildService(WaiterOverlayService::class.java, shadowOf(k.app).nextStartedService)
                .create().startCommand(0, 1).get()
            waitUntil("Waiter on top") { k.onTop() && WaiterOverlayService.isRunning }
        } finally {
            k.stop()
        }
    }
}
