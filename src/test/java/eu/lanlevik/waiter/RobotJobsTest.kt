package eu.lanlevik.waiter

import android.view.View
import eu.lanlevik.waiter.Kiosk.Companion.find
import eu.lanlevik.waiter.Kiosk.Companion.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The robot's jobs, with a tester moving the robot through the stand-in's files.

/** Robot link: an arrival to take an order opens a session at its table; a delivery shows its page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class RobotLinkJobTest {
    @Test
    fun arrivalOpensASessionAndADeliveryShowsItsOrder() = Kiosk.session { k ->
        waitUntil("the robot's state") { k.controller.online && Core.restaurants.current != null }
        val before = k.controller.cart.session
        k.server.robot("""{"state":"at_table","trip":{"id":"r1","kind":"take_order","table":"t3"},"battery":80}""")
        k.server.event("""{"type":"arrived","table":"t3","kind":"take_order"}""")
        waitUntil("a session at table 3") { k.controller.table == "t3" && k.controller.cart.session != before }
        // straight to the menu, the greeting said as the waiter's words, the cart's header naming the table once
        waitUntil("the menu with the greeting") {
            find(k.root, "BISTRO POD LIPĄ") == null && find(k.root, "Dzień dobry! Jestem Lipek. Co mogę podać?") != null &&
                find(k.root, "Stolik 3") != null
        }

        // an order of this app's is brought to its table
        k.controller.add("zurek", 1)
        k.controller.placeOrder("t3")
        waitUntil("the order placed") { find(k.root, GuestText.of(GuestText.W.ORDER_NUMBER, "pl", "1")) != null }
        val id = JSONObject(k.server.get("/api/waiter/state").getJSONArray("events").let { it.getJSONObject(it.length() - 1) }.toString())
            .getJSONArray("orders").getString(0)
        k.server.event("""{"type":"arrived","table":"t3","kind":"deliver","orders":["$id"]}""")
        waitUntil("the delivery page") { find(k.root, GuestText.deliveryTitle("3", "pl")) != null }
    }
}

/** Emergency stop: shown while the robot drives, and it stops the robot. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class StopJobTest {
    @Test
    fun stopButtonStopsADrivingRobot() = Kiosk.session { k ->
        val stop = k.root.findViewById<View>(R.id.btnStop)!!
        waitUntil("the robot's state") { k.controller.online }
        assertEquals(View.GONE, stop.visibility)
        k.server.robot("""{"state":"to_table","trip":{"id":"r2","kind":"deliver","table":"t1"},"battery":70}""")
        waitUntil("the stop button while driving") { stop.visibility == View.VISIBLE }
        stop.performClick()
        waitUntil("the robot stopped") { JSONObject(k.server.file("robot.json").readText()).getString("state") == "idle" }
        waitUntil("no stop button once it stands") { stop.visibility == View.GONE }
        assertFalse(Core.log.lines().any { "Стоп не сработал" in it })
    }
}

/** Heartbeat: the state and the log reach the cabinet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class HeartbeatJobTest {
    @Test
    fun heartbeatCarriesStateAndLogWithoutTheRobotCode() = Kiosk.session { k ->
        waitUntil("the restaurant") { Core.restaurants.current != null }
        Core.prefs.deviceCode = "ROBOT-SECRET-7"
        Core.log("Проверка: код ROBOT-SECRET-7")
        Core.heartbeat.beatNow()
        val last = k.server.file("heartbeat-last.json")
        waitUntil("a heartbeat with the line") { last.exists() && last.readText().contains("Проверка: код") }
        val body = JSONObject(last.readText())
        assertEquals("0.1.1", body.getString("app_version"))
        assertEquals("pod-lipa", body.getJSONObject("restaurant").getString("id"))
        assertFalse(last.readText().contains("ROBOT-SECRET-7"))
        waitUntil("the heartbeat answered") { WaiterOverlayService.isRunning && Core.heartbeat.online == true }
    }
}
