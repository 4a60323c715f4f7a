package eu.lanlevik.waiter

import android.os.Looper
import eu.lanlevik.waiter.GuestText.W
import eu.lanlevik.waiter.Kiosk.Companion.find
import eu.lanlevik.waiter.Kiosk.Companion.tap
import eu.lanlevik.waiter.Kiosk.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// The guest's jobs, each as a guest does it on the tablet against the server stand-in. One class a
// job: Core lives as long as the process, and each class gets a JVM of its own.

/** The dish sheet's add button: "qty × price". */
fun addText(dish: String, qty: Int): String {
    val r = Core.restaurants.current!!.restaurant
    return GuestText.times(qty, GuestModel.card(r, r.dish(dish)!!, "pl").price)
}

/** Start and restaurant sync: the welcome page of the synced venue, over everything, with its notification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class StartJobTest {
    @Test
    fun launcherOpensTheWelcomePageOfTheSyncedVenue() = Kiosk.session { k ->
        waitUntil("the venue's welcome page") { find(k.root, "BISTRO POD LIPĄ") != null }
        assertTrue(WaiterOverlayService.isRunning)
        assertNotNull(shadowOf(k.service).lastForegroundNotification)
        assertEquals("pod-lipa", Core.restaurants.current?.restaurant?.id)
        assertTrue(Core.log.lines().any { "«Bistro Pod Lipą» готов" in it })
    }
}

/** Welcome, language, categories, dish grid and dish sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class MenuJobTest {
    @Test
    fun guestBrowsesTheMenuInEitherLanguage() = Kiosk.session { k ->
        k.enterMenu()
        waitUntil("the categories") { find(k.root, "Dania główne") != null }
        tap(k.root, "Dania główne")
        waitUntil("the main courses") { find(k.root, "Kotlet schabowy") != null }
        tap(k.root, "Kotlet schabowy")
        waitUntil("the dish sheet") { find(k.root, "Z ziemniakami i kapustą zasmażaną.") != null }
        tap(k.root, "\u00d7")
        tap(k.root, GuestText.languageName("en"))
        waitUntil("the menu in English") { find(k.root, "Breaded pork chop") != null }
        assertEquals("en", k.controller.lang)
    }
}

/** The cart: add, plus and minus, clear, and a cart the server lost put back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class CartJobTest {
    @Test
    fun guestChangesTheCartAndTheServerFollows() = Kiosk.session { k ->
        k.enterMenu()
        waitUntil("the soups") { find(k.root, "Żurek") != null }
        tap(k.root, "Żurek")
        tap(k.root, "+")
        tap(k.root, addText("zurek", 2))
        // shown at once, before the server answers
        assertEquals(2, k.controller.cart.qty("zurek"))
        val session = k.controller.cart.session
        fun onServer(dish: String) = k.server.get("/api/waiter/cart?session=$session").getJSONObject("cart")
            .getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) }
                .firstOrNull { it.getString("dish") == dish }?.getInt("qty") ?: 0 }
        waitUntil("two on the server") { onServer("zurek") == 2 }
        tap(k.root, "+")
        waitUntil("three on the server") { onServer("zurek") == 3 }
        tap(k.root, "\u2212")
        waitUntil("back to two") { onServer("zurek") == 2 }

        // the server restarts and forgets the cart: the next edit puts it back
        k.server.restart()
        tap(k.root, "Pomidorowa z ryżem")
        tap(k.root, addText("pomidorowa", 1))
        waitUntil("the lost lines back beside the new one") { onServer("zurek") == 2 && onServer("pomidorowa") == 1 }

        tap(k.root, GuestText.of(W.CLEAR, "pl"))
        waitUntil("an empty cart on the server") { onServer("zurek") == 0 && onServer("pomidorowa") == 0 }
        assertTrue(k.controller.cart.isEmpty)
    }
}

/** Ordering: table, confirm, the order placed, the success page, and back to welcome. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class OrderJobTest {
    @Test
    fun guestOrdersToATableAndSeesTheSuccessPage() = Kiosk.session { k ->
        k.enterMenu()
        waitUntil("the soups") { find(k.root, "Żurek") != null }
        tap(k.root, "Żurek")
        k.checkout("zurek", "2")
        val session = k.controller.cart.session
        tap(k.root, GuestText.of(W.CONFIRM, "pl"))
        waitUntil("the success page") { find(k.root, GuestText.of(W.ORDER_NUMBER, "pl", "1")) != null }
        assertEquals(0, k.server.get("/api/waiter/cart?session=$session").getJSONObject("cart").getJSONArray("items").length())
        assertTrue(k.server.file("server.out").readText().contains("стол t2"))

        // the countdown runs out: welcome again, with a new session
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GuestFlow.SUCCESS_MS + 2_000))
        waitUntil("welcome again") { find(k.root, "BISTRO POD LIPĄ") != null }
        assertNotEquals(session, k.controller.cart.session)
    }
}

/** The start's checks: a Lab app on the tablet, then a microphone refused for good. */
@RunWith(RobolectricTestRunner::class)
class KioskChecksTest {
    @Test
    fun kioskWarnsOfLabAndSendsARefusedMicrophoneToSettings() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = LabCheck.App.LAB.pkg
        })
        Core.prefs.micRefused = true
        val activity = org.robolectric.Robolectric.buildActivity(KioskActivity::class.java).setup().get()
        val message = activity.findViewById<android.widget.TextView>(R.id.message)!!
        assertEquals(app.getString(R.string.lab_installed), message.text.toString())
        activity.findViewById<android.view.View>(R.id.btnSecondary)!!.performClick()
        // refused before, and the system will not ask again: only the settings can allow it
        assertEquals(app.getString(R.string.kiosk_need_mic_settings), message.text.toString())
        activity.findViewById<android.view.View>(R.id.btnPrimary)!!.performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(activity).nextStartedActivity.action)
        assertTrue(shadowOf(app).nextStartedService == null)
    }
}
