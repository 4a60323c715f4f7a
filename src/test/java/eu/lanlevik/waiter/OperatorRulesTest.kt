package eu.lanlevik.waiter

import android.app.Application
import eu.lanlevik.waiter.LabCheck.App
import eu.lanlevik.waiter.LabCheck.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URL

/** Rules of operator access, the start checks and the settings. */
class OperatorRulesTest {

    /** Wrong PINs count down, the fifth locks for a minute even for the right PIN, then all is fresh. */
    @Test fun pinLockout() {
        val g = PinGate()
        for ((i, pin) in listOf("1111", "432", "43210", "abcd").withIndex())
            assertEquals(PinGate.Result.Wrong(4 - i), g.check(pin, "4321", 0))
        assertEquals(PinGate.Result.Locked(60_000), g.check("0000", "4321", 1_000))
        assertEquals(PinGate.Result.Locked(10_000), g.check("4321", "4321", 51_000))
        assertEquals(PinGate.Result.Wrong(4), g.check("1111", "4321", 61_000))
        assertEquals(PinGate.Result.Ok, g.check("4321", "4321", 61_000))
        assertEquals(PinGate.Result.Wrong(4), g.check("1111", "4321", 61_000))  // a right PIN clears the count
        assertEquals(PinGate.Result.Ok, PinGate().check("0000", "12a4", 0))  // a stored non-PIN: the default
    }

    /** A typed address: LAN gets http and the port, the rest https; a given port is kept. */
    @Test fun serverNormalize() {
        assertEquals("http://kitchen:8765", ServerAddress.normalize(" kitchen/ "))
        assertEquals("http://10.0.0.7:8765/api", ServerAddress.normalize("10.0.0.7/api"))
        assertEquals("http://bar.local:8765", ServerAddress.normalize("bar.local"))
        assertEquals("https://waiter.ex.com", ServerAddress.normalize("waiter.ex.com"))
        assertEquals("http://box:9000/x", ServerAddress.normalize("box:9000/x"))
    }

    /** Cloud or LAN, and which settings count as the same server. */
    @Test fun serverOrigin() {
        val host = ServerAddress.CLOUD_URL.removePrefix("https://")
        assertTrue(ServerAddress.isCloud(host))
        assertTrue(ServerAddress.isCloud(ServerAddress.CLOUD_URL + ":443/api"))
        assertFalse(ServerAddress.isCloud(ServerAddress.CLOUD_URL + ".evil.example"))
        assertFalse(ServerAddress.isCloud("http://$host"))
        assertTrue(ServerAddress.sameOrigin("waiter.ex.com", "https://WAITER.ex.com:443/"))
        assertTrue(ServerAddress.sameOrigin("kitchen", "http://kitchen:8765"))
        assertFalse(ServerAddress.sameOrigin("http://waiter.ex.com", "https://waiter.ex.com"))
        assertFalse(ServerAddress.sameOrigin("kitchen:8000", "kitchen"))
    }

    /** The robot code goes only to its own server, over https or over http to a private address. */
    @Test fun deviceCodeCarried() {
        fun may(url: String, base: String) = ServerAddress.mayCarryDeviceCode(URL(url), base)
        assertTrue(may("https://w.ex.com/api/waiter/state", "https://w.ex.com"))
        assertTrue(may("http://10.1.2.3:8765/api", "http://10.1.2.3:8765"))
        assertFalse(may("http://w.ex.com/api", "http://w.ex.com"))
        assertFalse(may("http://172.32.0.1:8765/api", "http://172.32.0.1:8765"))
        assertFalse(may("https://other.ex.com/api", "https://w.ex.com"))
        assertFalse(may("https://w.ex.com:8443/api", "https://w.ex.com"))
    }

    /** The code field keeps printable ASCII and says once per edit that it dropped some. */
    @Test fun deviceCodeField() {
        var dropped = 0
        val f = DeviceCode.filter { dropped++ }
        assertNull(f.filter("Ab-9!~", 0, 6, null, 0, 0))
        assertEquals(0, dropped)
        assertEquals("ab", f.filter("a b\tč", 0, 5, null, 0, 0).toString())
        assertEquals(1, dropped)
    }

    /** Announcement volume moves in tens within 0..100; a nonzero volume is never silent. */
    @Test fun announceVolume() {
        assertEquals(listOf(0, 0, 80, 90, 100), listOf(-5, 4, 84, 85, 140).map(AnnounceVolume::normalize))
        assertEquals(listOf(100, 0, 90, 70), listOf(100 to true, 0 to false, 84 to true, 80 to false)
            .map { AnnounceVolume.step(it.first, it.second) })
        assertEquals(listOf(1, 0, 15), listOf(10 to 4, 0 to 7, 100 to 15).map { AnnounceVolume.level(it.first, it.second) })
    }

    /** The start warns of the worst conflicting app: a running one first, the monolith before the lab. */
    @Test fun labWorst() {
        fun w(lab: State, mono: State) = LabCheck.worst(mapOf(App.LAB to lab, App.MONOLITH to mono))
        assertNull(w(State.ABSENT, State.ABSENT))
        assertEquals(LabCheck.Conflict(App.LAB, State.RUNNING), w(State.RUNNING, State.INSTALLED))
        assertEquals(LabCheck.Conflict(App.MONOLITH, State.RUNNING), w(State.RUNNING, State.RUNNING))
        assertEquals(LabCheck.Conflict(App.MONOLITH, State.INSTALLED), w(State.INSTALLED, State.INSTALLED))
        assertEquals(LabCheck.Conflict(App.LAB, State.INSTALLED), w(State.INSTALLED, State.ABSENT))
    }

    /** The mic permission: asked once at a time; after a refusal with no rationale, to the settings. */
    @Test fun micAsk() {
        val next = MicAsk::next   // granted, askedNow, refusedBefore, rationale
        assertEquals(MicAsk.Do.NOTHING, next(true, false, true, false))
        assertEquals(MicAsk.Do.NOTHING, next(false, true, true, false))
        assertEquals(MicAsk.Do.ASK, next(false, false, false, false))
        assertEquals(MicAsk.Do.ASK, next(false, false, true, true))
        assertEquals(MicAsk.Do.SETTINGS, next(false, false, true, false))
    }
}

/** The saved settings the operator screens rely on (SharedPreferences, so under Robolectric). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OperatorRulesPrefsTest {
    @Test fun settingsDefaultsAndChecks() {
        val p = Prefs(RuntimeEnvironment.getApplication())
        assertEquals(listOf(PinGate.DEFAULT, MicChoice.AUTO, AnnounceVolume.DEFAULT_PERCENT, true),
            listOf(p.pin, p.mic, p.announceVolume, p.autostart))
        p.pin = "4321"; p.pin = "12a4"; p.pin = "99999"
        p.mic = "stereo"
        p.announceVolume = 47
        assertEquals(listOf("4321", MicChoice.AUTO, 50), listOf(p.pin, p.mic, p.announceVolume))
        p.mic = MicChoice.USB
        assertEquals(MicChoice.USB, p.mic)
        val default = p.server
        p.server = "kitchen"
        assertEquals("http://kitchen:8765", p.serverBase)
        p.server = "  "
        assertEquals(default to default, p.server to p.serverBase)
    }
}
