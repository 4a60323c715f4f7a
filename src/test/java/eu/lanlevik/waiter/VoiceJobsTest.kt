package eu.lanlevik.waiter

import android.Manifest
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.lanlevik.waiter.Kiosk.Companion.find
import eu.lanlevik.waiter.Kiosk.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import java.net.ServerSocket
import java.util.Locale
import kotlin.math.sin

// Voice and announcements: the guest talks to the waiter through the tablet's microphone, which
// Robolectric's audio shadow feeds with samples, against the server stand-in's /talk.

/** The microphone hears [sample] of each frame's index; [paced] gives the frames in real time. */
private fun microphone(paced: Boolean = true, sample: (Int) -> Int) {
    var at = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (paced) Thread.sleep(sizeInShorts / 16L)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = sample(at++).toShort()
            return sizeInShorts
        }
    })
}

/** A quiet room, and a guest who speaks from 0.5 s for [seconds]. */
private fun speech(seconds: Double = 1.0): (Int) -> Int = { i ->
    if (i in 8_000 until 8_000 + (seconds * 16_000).toInt()) (8_000 * sin(i / 5.0)).toInt() else (i * 7_919 % 61) - 30
}

/** Every text the window shows. */
private fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

private fun micButton(v: View): View? =
    if (v is MicButton) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { micButton(g.getChildAt(it)) } }

private fun Kiosk.tapMic() = micButton(root)!!.performClick()
private fun Kiosk.micLabel(w: GuestText.W) = find(root, GuestText.of(w, "pl")) != null

/** The guest in the menu, the player's files taken as half a second of sound. */
private fun voiceSession(test: (Kiosk) -> Unit) = Kiosk.session { k ->
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    k.enterMenu()
    test(k)
}

/** Voice: a tap records, the pause ends it, the stand-in's reply is shown and played. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class VoiceJobTest {
    @Test
    fun tapRecordsUntilThePauseAndTheReplyIsShownAndPlayed() = voiceSession { k ->
        microphone(sample = speech())
        k.tapMic()
        assertEquals(VoiceTurn.State.LISTENING, k.controller.voiceState)
        waitUntil("the reply") { texts(k.root).any { it.startsWith("Dostałem nagranie (") } }
        assertTrue(Core.log.lines().any { "запись окончена (пауза после речи)" in it })
        // the stand-in measured what it got: a second of speech in about three of recording
        val heard = Core.log.lines().last { "услышано «" in it }.substringAfter("услышано «").substringBefore("»")
        assertTrue(heard, heard.matches(Regex("""[23]\.\d s, -\d+ dBFS""")))
        assertTrue(find(k.root, GuestText.quote(heard, "pl")) != null)
        waitUntil("the mic back to idle once the reply is played") {
            k.controller.voiceState == VoiceTurn.State.IDLE && k.micLabel(GuestText.W.MIC_IDLE)
        }
        assertTrue(k.server.file("talk/reply-1.wav").exists())
    }
}

/** Voice: a tap while listening sends what was said so far; a tap while thinking cancels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class VoiceTapJobTest {
    @Test
    fun tapWhileListeningSendsAndTapWhileThinkingCancels() = voiceSession { k ->
        microphone(sample = speech(seconds = 30.0))
        k.tapMic()
        Kiosk.runFor(1_500)
        k.tapMic()
        waitUntil("the reply to what was said") { texts(k.root).any { it.startsWith("Dostałem nagranie (") } }
        assertTrue(Core.log.lines().any { "запись окончена (нажатие)" in it })
        waitUntil("idle") { k.controller.voiceState == VoiceTurn.State.IDLE }

        // a server that takes the recording and does not answer: the waiter keeps thinking
        ServerSocket(0).use { silent ->
            Thread {
                runCatching { silent.accept().getInputStream().let { while (it.read() >= 0) Unit } }
            }.apply { isDaemon = true }.start()
            Core.prefs.server = "http://127.0.0.1:${silent.localPort}"
            microphone(sample = speech())
            k.tapMic()
            waitUntil("thinking") { k.controller.voiceState == VoiceTurn.State.THINKING }
            assertTrue(k.micLabel(GuestText.W.MIC_THINKING))
            k.tapMic()
            assertEquals(VoiceTurn.State.IDLE, k.controller.voiceState)
            assertTrue(k.micLabel(GuestText.W.MIC_IDLE))
        }
    }
}

/** Voice: silence is not sent; without the microphone permission nothing records. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class VoiceRefusalsJobTest {
    @Test
    fun silenceIsNotHeardAndNoPermissionGivesTheBanner() = voiceSession { k ->
        microphone(paced = false) { 0 }
        k.tapMic()
        waitUntil("not heard") { find(k.root, GuestText.of(GuestText.W.NOT_HEARD, "pl")) != null }
        assertTrue(Core.log.lines().any { "запись окончена (максимум)" in it })
        assertFalse(k.server.file("talk").exists())

        shadowOf(k.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        k.tapMic()
        assertEquals(VoiceTurn.State.IDLE, k.controller.voiceState)
        assertTrue(find(k.root, GuestText.problem(Problem(Problem.Kind.NO_MIC_PERMISSION, ""), emptyList(), "pl")) != null)
    }
}

/** Announcements: an arrival with speech is shown and said in the session's language. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class AnnouncementJobTest {
    @Test
    fun arrivalSpeechIsShownAndSaid() = Kiosk.session { k ->
        waitUntil("the robot's state") { k.controller.online && Core.restaurants.current != null }
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl"))
        k.server.event("""{"type":"arrived","table":"t2","kind":"take_order",
            "speech":{"en":{"text":"Hello, table two!"},"pl":{"text":"Dzień dobry, stolik drugi!"}}}""".replace("\n", ""))
        waitUntil("the announcement shown") { find(k.root, "Dzień dobry, stolik drugi!") != null }
        // the tablet's voice engine comes up and says it
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil("said") { tts.lastSpokenText == "Dzień dobry, stolik drugi!" }
    }
}

/** Settings: the sound test plays its tone, the mic test records and gives its line. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class SoundAndMicTestJobTest {
    @Test
    fun soundAndMicTestsGiveTheirLines() = Kiosk.session { k ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        waitUntil("the restaurant") { Core.restaurants.current != null }
        k.operatorMenu()
        k.click(R.id.btnSettings)

        k.click(R.id.btnSoundTest)
        assertEquals(k.app.getString(R.string.sound_test_tone), k.text(R.id.toast))
        k.click(R.id.btnSoundTest)
        assertEquals(k.app.getString(R.string.sound_test_busy), k.text(R.id.toast))

        microphone(paced = false) { i -> (6_000 * sin(i / 7.0)).toInt() }
        k.click(R.id.btnMicTest)
        assertTrue(k.text(R.id.micStatus).endsWith(k.app.getString(R.string.mic_test_recording, 3)))
        waitUntil("the mic test's line") { "пик -15 dBFS — воспроизвожу запись" in k.text(R.id.micStatus) }
        assertTrue(k.text(R.id.micStatus).startsWith("USB: нет"))
    }
}
