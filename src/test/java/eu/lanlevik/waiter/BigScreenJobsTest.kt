package eu.lanlevik.waiter

import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import eu.lanlevik.waiter.GuestText.W
import eu.lanlevik.waiter.Kiosk.Companion.find
import eu.lanlevik.waiter.Kiosk.Companion.tap
import eu.lanlevik.waiter.Kiosk.Companion.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowWindowManagerImpl

// The big screen: a second display plugged in as the robot's TV. An external display is a
// presentation display (Robolectric gives TYPE_EXTERNAL the presentation flag).

/** A full-HD TV on the robot. */
private const val TV = "w1920dp-h1080dp-land-mdpi"

/** The window manager of display [id], which holds the windows the app put there. */
private fun Kiosk.onDisplay(id: Int): ShadowWindowManagerImpl {
    val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)
    return shadowOf(app.createDisplayContext(display).getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
}

/** Whether the one window on [wm]'s display shows [text]. */
private fun shows(wm: ShadowWindowManagerImpl, text: String) = wm.views.singleOrNull()?.let { find(it, text) } != null

private fun Kiosk.menuLine(): String = root.findViewById<TextView>(R.id.screenStatus)!!.text.toString()

/** A display comes: the big screen with the venue's promo; it goes: the window goes. The operator's line follows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class BigScreenDisplayJobTest {
    @Test
    fun bigScreenFollowsTheDisplayAndTheMenuSaysSo() = Kiosk.session { k ->
        waitUntil("the restaurant") { Core.restaurants.current != null }
        k.operatorMenu()
        assertEquals(k.app.getString(R.string.screen_none), k.menuLine())

        val id = ShadowDisplayManager.addDisplay(TV, Display.TYPE_EXTERNAL)
        val tv = k.onDisplay(id)
        waitUntil("the venue's promo on the TV") { shows(tv, "Pierogi jak u babci") && shows(tv, "Pierogi ruskie") }
        assertEquals(k.app.getString(R.string.screen_big, id), k.menuLine())
        assertEquals(id, Core.contentDisplay)

        ShadowDisplayManager.removeDisplay(id)
        assertTrue(tv.views.isEmpty())
        assertEquals(k.app.getString(R.string.screen_none), k.menuLine())
        assertNull(Core.contentDisplay)
    }
}

/** With the TV already there: the dish a guest opens is spotted on it, then the order's card; the heartbeat tells. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class BigScreenGuestJobTest {
    @Test
    fun guestsDishAndOrderShowOnTheTvAndInTheHeartbeat() {
        val id = ShadowDisplayManager.addDisplay(TV, Display.TYPE_EXTERNAL)
        Kiosk.session { k ->
            val tv = k.onDisplay(id)
            k.enterMenu()
            waitUntil("the soups") { find(k.root, "Żurek") != null }
            tap(k.root, "Żurek")
            val r = Core.restaurants.current!!.restaurant
            val price = GuestModel.card(r, r.dish("zurek")!!, "pl").price
            waitUntil("Żurek spotted with its picture") {
                shows(tv, "Żurek") && shows(tv, price) && picture(tv.views.single())?.drawable != null
            }

            Core.heartbeat.beatNow()
            val last = k.server.file("heartbeat-last.json")
            waitUntil("a heartbeat with the dish") { last.exists() && last.readText().contains("\"stop\":\"zurek\"") }
            val body = JSONObject(last.readText())
            assertEquals("stop", body.getJSONObject("showing").getString("kind"))
            assertEquals("zurek.png", body.getJSONObject("showing").getString("media"))
            assertEquals(true, body.getJSONObject("display").getBoolean("big_screen"))
            assertEquals(id, body.getJSONObject("display").getInt("target"))

            k.checkout("zurek", "2")
            tap(k.root, GuestText.of(W.CONFIRM, "pl"))
            waitUntil("the order's card on the TV") {
                shows(tv, "Stolik 2") && shows(tv, GuestText.of(W.ORDER_NUMBER, "pl", "1")) &&
                    shows(tv, "1 × Żurek") && shows(tv, GuestModel.money(r, "PLN", 18.0, "pl"))
            }
            assertEquals(BigFrame.ORDER, Core.showing?.kind)
        }
    }

    private fun picture(v: View): ImagePane? = v as? ImagePane
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { picture(g.getChildAt(it)) } }
}

/** BigScreen's rules, on its own clock. */
class BigScreenRulesTest {
    private fun venue(promos: String) = Restaurant.parse(JSONObject("""{"schema":1,"id":"r1","name":"R",
        "languages":["pl","en"],"tagline":{"pl":"Od zawsze","en":"Since ever"},"categories":[{"id":"c"}],"dishes":[
        {"id":"a","category":"c","name":{"pl":"Ala","en":"Al"},"price":7.5,"image":"a.png"},
        {"id":"b","category":"c","name":{"pl":"Bela","en":"Bel"},"price":3,"image":"b.png"}],"promos":$promos}"""))
    private val r = venue("""[{"image":"p1.png","duration_s":4,"title":{"pl":"Jeden","en":"One"}},{"dish":"b","duration_s":6}]""")

    /** Promos rotate each for its own time, catching up over missed ticks; driving changes only the kind. */
    @Test fun rotation() {
        val s = BigScreen()
        assertEquals(BigFrame.NONE, s.tick(0).kind)
        assertEquals("Jeden" to BigFrame.IDLE, s.setRestaurant(r, 0).let { it.title to it.kind })
        val first = s.tick(3_999)
        assertEquals("Jeden", first.title)
        val second = s.tick(4_000)
        assertEquals(listOf("Bela", GuestWords.money(3.0, "PLN", "pl"), "b.png", "b"),
            listOf(second.title, second.price, second.image, second.dish))
        assertTrue(second.token > first.token)
        // 10 s a round: at 14 001 the second slide of the second round
        assertEquals("Bela", s.tick(14_001).title)
        assertEquals("Jeden", s.tick(20_000).title)
        val driving = s.setDriving(true, 20_000)
        assertEquals("Jeden" to BigFrame.DRIVING, driving.title to driving.kind)
        assertEquals(driving.token, s.setDriving(true, 20_500).token)
        // a venue without promos: its name and tagline, in the audience's language
        s.setRestaurant(venue("[]"), 21_000)
        assertEquals("R" to "Since ever", s.setLang("en", 21_000).let { it.title to it.subtitle })
    }

    /** Spotted dishes take turns over the promos until the hold ends; the promos have played on beneath. */
    @Test fun spotlightExpiry() {
        val s = BigScreen()
        s.setRestaurant(r, 0)
        val a = s.spotlight(listOf("a", "nope", "a", "b"), 1_000, holdMs = 20_000)
        assertEquals(listOf(BigFrame.DISH, "a", "Ala"), listOf(a.kind, a.dish, a.title))
        assertEquals("b", s.tick(7_000).dish)
        // the language changes the words, not which dish is up
        assertEquals("b" to "Bel", s.setLang("en", 8_000).let { it.dish to it.title })
        // nothing the menu knows: the spotlight and its timer go on
        assertEquals("b", s.spotlight(listOf("nope"), 9_000).dish)
        assertEquals("a", s.tick(13_000).dish)
        assertEquals("b", s.tick(20_999).dish)
        // 21 s: the hold is over, and the promos stand where they would have been (third round, first slide)
        val back = s.tick(21_000)
        assertEquals(BigFrame.IDLE to "One", back.kind to back.title)
    }

    /** An order card goes ahead of spotlight and driving; it needs a venue and goes with it. */
    @Test fun cardPrecedence() {
        val s = BigScreen()
        assertEquals(BigFrame.NONE, s.card("Stolik 5", "Nr 7", listOf("2 × Ala"), "15 zł", 0, 15_000).kind)
        s.setRestaurant(r, 0)
        s.spotlight(listOf("a"), 1_000)
        val card = s.card("Stolik 5", "Nr 7", listOf("2 × Ala"), "15 zł", 2_000, 15_000)
        assertEquals(BigFrame(BigFrame.ORDER, null, "Nr 7", null, null, card.token, kicker = "Stolik 5",
            lines = listOf("2 × Ala"), footer = "15 zł"), card)
        s.spotlight(listOf("b"), 3_000)
        assertEquals(card, s.setDriving(true, 4_000))
        assertEquals(card, s.tick(16_999))
        // the card's time is up: the dish spotted meanwhile is still held
        assertEquals(BigFrame.DISH to "b", s.tick(17_000).let { it.kind to it.dish })
        s.card("Stolik 5", "Nr 8", emptyList(), null, 18_000, 15_000)
        // another venue: neither the card nor the dish stays
        val other = s.setRestaurant(venue("[]"), 19_000)
        assertEquals(BigFrame.DRIVING to "R", other.kind to other.title)
    }
}
