package eu.lanlevik.waiter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the voice rests on: when a recording ends, and how a line falls back to be said.

class SpeechGateTest {
    private fun block(amplitude: Int, ms: Int) = ShortArray(16 * ms) { i -> if (i % 2 == 0) amplitude.toShort() else (-amplitude).toShort() }

    /** Feeds blocks of 50 ms; the stop of the last one. */
    private fun SpeechGate.feed(amplitude: Int, ms: Int, tapped: Boolean = false): SpeechGate.Stop? {
        var stop: SpeechGate.Stop? = null
        repeat(ms / 50) { val b = block(amplitude, 50); stop = feed(b, 0, b.size, tapped) }
        return stop
    }

    @Test
    fun pauseEndsOnlyAfterEnoughSpeech() {
        val g = SpeechGate(16000)
        assertNull(g.feed(100, 300))              // the room's noise, calibrating
        assertNull(g.feed(5000, 500))             // too little speech for a pause to count
        assertNull(g.feed(100, 1500))
        assertEquals(SpeechGate.Stop.PAUSE, g.feed(5000, 300).let { g.feed(100, 1500) })
        assertTrue(g.heardSpeech)
    }

    @Test
    fun noiseRaisesTheThresholdAboveTheFloor() {
        val g = SpeechGate(16000)
        g.feed(2000, 300)
        // three times the noise: a guest as loud as the room is no speech
        assertNull(g.feed(2000, 2000))
        assertEquals(0, g.speechMs)
        assertEquals(Pcm.toDbfs(6000.0), g.thresholdDbfs, 0.01)
    }

    @Test
    fun maxAndTapEndTheRecording() {
        val g = SpeechGate(16000)
        assertEquals(SpeechGate.Stop.MAX, g.feed(0, 12_000))
        assertFalse(g.heardSpeech)
        val t = SpeechGate(16000)
        assertNull(t.feed(0, 450, tapped = true))  // a tap before the shortest recording waits
        assertEquals(SpeechGate.Stop.TAP, t.feed(0, 50, tapped = true))
    }
}

class SayLineTest {
    /** Says one line; what was tried, in order, ends with "done" when done ran. */
    private fun say(url: String?, played: Boolean, spoke: Boolean?, live: Boolean = true): List<String> {
        val tried = mutableListOf<String>()
        SayLine.say(url, { live },
            { u, done -> tried += "play $u"; done(played) },
            { done -> tried += "speak"; if (spoke != null) done(spoke); spoke != null },
            { done -> tried += "text"; done() },
            { tried += "done" })
        return tried
    }

    @Test
    fun audioThenTheTabletsVoiceThenText() {
        assertEquals(listOf("play a.wav", "done"), say("a.wav", played = true, spoke = true))
        assertEquals(listOf("play a.wav", "speak", "done"), say("a.wav", played = false, spoke = true))
        assertEquals(listOf("speak", "text", "done"), say(null, played = false, spoke = false))
        // no voice engine at all: straight to the text
        assertEquals(listOf("play a.wav", "speak", "text", "done"), say("a.wav", played = false, spoke = null))
    }

    @Test
    fun aLineOfAnEndedSessionGoesNoFurther() {
        assertEquals(listOf("play a.wav"), say("a.wav", played = false, spoke = true, live = false))
        assertEquals(listOf("speak", "text"), say(null, played = false, spoke = null, live = false))
    }
}
