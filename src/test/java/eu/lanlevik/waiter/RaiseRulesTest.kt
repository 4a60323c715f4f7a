package eu.lanlevik.waiter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** Rules Waiter's coming back on top rests on: the raise's frames, swap, retries, series, peeks, Dinerbot in front. */
class RaiseRulesTest {

    /** Frames every 16 ms from 0, as the display gives them. */
    private class Frames(val t: RaiseTimeline) {
        var now = 0L
        fun next(): RaiseTimeline.Step { now += 16; return t.onFrame(now) }
        fun until(what: (RaiseTimeline.Step) -> Boolean): RaiseTimeline.Step {
            repeat(1_000) { val s = next(); if (what(s)) return s }
            error("never")
        }
    }

    private fun guarded(holdMs: Long = 0) = RaiseTimeline(0, listOf(0, RaiseTimeline.holdKey(0)), listOf(0), holdMs = holdMs, guard = true)

    /** A clean raise: ready, then prepared, settled, shown, and the guard cover goes once the window takes touches. */
    @Test fun timelineCleanRaise() {
        val f = Frames(guarded(holdMs = 1_000))
        repeat(5) { assertTrue(f.next().prepare.isEmpty()) }
        f.t.coverDrawn(0); f.t.holdApplied(0)
        assertTrue(f.next().prepare.isEmpty())  // the guard is not touchable yet
        f.t.guardTouchable(f.now)
        val preparedAt = f.now + 16
        assertEquals(setOf(0, 1), f.next().prepare)
        assertEquals(setOf(0, 1), f.until { it.swap.isNotEmpty() }.swap)
        assertTrue(f.now - preparedAt >= RaiseTimeline.SETTLE_MIN_MS)
        f.t.swapped(setOf(0))
        f.t.windowDrawn(0)
        repeat(RaiseTimeline.LINGER_FRAMES + 2) { assertTrue(f.next().remove.isEmpty()) }  // not before it takes touches
        f.t.windowTouchable(f.now)
        assertEquals(setOf(0), f.next().remove)
        assertTrue(f.t.done)
        assertFalse(f.t.swappedUnready || f.t.expiredEarly || f.t.guardTimedOut || f.t.drewLate)
    }

    /** Nothing ready: the first group goes after WAIT_MAX_FRAMES, marked unready; a late window is noted and
     *  the guard cover drops on its own limit. */
    @Test fun timelineForcedAndLate() {
        val f = Frames(guarded(holdMs = 1_000))
        f.until { it.prepare.isNotEmpty() }
        assertEquals(RaiseTimeline.WAIT_MAX_FRAMES * 16L, f.now)
        assertTrue(f.t.swappedUnready)
        f.until { it.swap.isNotEmpty() }
        f.t.swapped(setOf(0))
        val swappedAt = f.now
        f.until { f.t.drewLate }
        assertTrue(f.now - swappedAt in (1_000 - RaiseTimeline.HOLD_MARGIN_MS) until (1_000 - RaiseTimeline.HOLD_MARGIN_MS + 16))
        assertEquals(setOf(0), f.until { it.remove.isNotEmpty() }.remove)
        assertTrue(f.now >= RaiseTimeline.GUARD_MAX_MS)
        assertTrue(f.t.expiredEarly && f.t.done)
    }

    /** Frames too slow to get ready in time: the run gives up; abort hands back the covers left. */
    @Test fun timelineGivesUp() {
        val t = RaiseTimeline(0, listOf(0), listOf(0, 1))
        assertTrue(t.onFrame(RaiseTimeline.COVER_MAX_MS).giveUp)
        assertEquals(setOf(0, 1), t.abort())
        assertTrue(t.isSwapped)
    }

    /** Groups are shown in turn: the second waits until the first has been drawn for LINGER_FRAMES. */
    @Test fun timelineStages() {
        val f = Frames(RaiseTimeline(0, emptyList(), emptyList(), stages = listOf(setOf(0), setOf(1))))
        assertEquals(setOf(0), f.until { it.swap.isNotEmpty() }.swap)
        f.t.swapped(setOf(0))
        repeat(5) { assertTrue(f.next().prepare.isEmpty()) }
        f.t.windowDrawn(0)
        assertEquals(setOf(1), f.until { it.prepare.isNotEmpty() }.prepare)
        assertEquals(setOf(1), f.until { it.swap.isNotEmpty() }.swap)
        f.t.swapped(setOf(1))
        assertTrue(f.t.anySwapped && f.t.isSwapped)
    }

    /** The swap waits for a touch on the first raise a limited number of times; a panel outranks a held touch. */
    @Test fun mainSwap() {
        val tries = RaiseTries()
        repeat(RaiseTries.TOUCH_MAX) { assertEquals(MainSwap.Do.RETRY, MainSwap.decide(true, true, false, false, tries)) }
        assertEquals(MainSwap.Do.SWAP, MainSwap.decide(true, true, false, false, tries))
        val fresh = RaiseTries()
        assertEquals(MainSwap.Do.AFTER_PANEL, MainSwap.decide(false, true, true, true, fresh))
        assertEquals(MainSwap.Do.AFTER_LIFT, MainSwap.decide(false, true, true, false, fresh))
        assertEquals(0, fresh.touchWaits)
    }

    /** Cold series (four, up to 40 s) after boot, with Dinerbot not running, or at start not knowing; warm pair otherwise. */
    @Test fun schedule() {
        val cold = listOf(3_000L, 10_000L, 20_000L, 40_000L)
        val warm = listOf(3_000L, 10_000L)
        val hour = 3_600_000L
        assertEquals(cold, RaiseSchedule.after(false, hour, false).toList())
        assertEquals(cold, RaiseSchedule.after(false, RaiseSchedule.COLD_UPTIME_MS - 1, true).toList())
        assertEquals(cold, RaiseSchedule.after(true, hour, null).toList())
        assertEquals(warm, RaiseSchedule.after(false, hour, null).toList())
        RaiseSchedule.after(true, hour, true).also { assertEquals(warm, it.toList()) }[0] = 0
        assertEquals(warm, RaiseSchedule.after(true, hour, true).toList())
    }

    /** What follows a raise: the series' next step raises both; a failure repeats what failed; a stale series stops. */
    @Test fun retry() {
        val both = RaiseRetry.Kind.BOTH
        val main = RaiseRetry.Kind.MAIN
        assertEquals(listOf(both), RaiseRetry.after(inSeries = true, stale = false, again = false, againBig = false))
        assertEquals(emptyList<RaiseRetry.Kind>(), RaiseRetry.after(true, true, false, false))
        assertEquals(listOf(main), RaiseRetry.after(true, true, true, false))
        assertEquals(listOf(both), RaiseRetry.after(true, true, true, true))
        assertEquals(listOf(main), RaiseRetry.after(false, false, false, false))
        // retries of both keep their own count
        val tries = RaiseTriesByKind()
        repeat(RaiseTries.STALL_MAX) { assertTrue(tries.of(both).stall()) }
        assertFalse(tries.of(both).stall())
        assertTrue(tries.of(main).stall())
    }

    /** One line for the series: seconds rounded, remarks, gaps counted among what was raised, the cut at the end. */
    @Test fun seriesLine() {
        val s = RaiseSeries("Dinerbot", planned = 3, openedAt = 1_000)
        s.add(0, RaiseSeries.How.CLEAN)
        s.add(1_499, RaiseSeries.How.GAP, "окно рисовалось слишком долго")
        assertFalse(s.complete)
        s.add(1_500, RaiseSeries.How.NONE, " ")
        assertTrue(s.complete)
        assertEquals("Окна наверху после DINERBOT (Dinerbot): +0, +1 (окно рисовалось слишком долго), +2 с — просвет возможен в 1 из 2",
            s.line("удержание"))
        val clean = RaiseSeries("открыт", 2, 0).apply { add(2_600, RaiseSeries.How.CLEAN) }
        assertEquals("Окна наверху после DINERBOT (открыт): +3 с — без просвета (шторка) · прервана: карты",
            clean.line("шторка", "прервана: карты"))
        assertEquals("Окна наверху после DINERBOT (x): — — поднимать было нечего", RaiseSeries("x", 1, 0).line("шторка"))
    }

    /** One animation at a time; a timed one holds a quiet window after it, the maps none until ended. */
    @Test fun peekState() {
        val p = PeekState(quietMs = 60_000)
        assertTrue(p.start(PeekState.Kind.LOOK))
        assertFalse(p.start(PeekState.Kind.CHARGE))
        assertEquals(60_000L, p.quietLeft(0))
        assertEquals(PeekState.Kind.LOOK, p.end(now = 30_000))
        assertEquals(45_000L, p.quietLeft(45_000))
        assertEquals(0L, p.quietLeft(90_000))
        assertEquals(1_000L + 60_000 + 60_000, p.quietUntil(PeekState.Kind.CHARGE, 1_000))
        assertEquals(Long.MAX_VALUE, p.quietUntil(PeekState.Kind.MAPS, 1_000))

        assertTrue(p.start(PeekState.Kind.MAPS))
        assertEquals(70_000L, p.cancelledUntil(Long.MAX_VALUE, now = 10_000))
        p.cancel()  // the earlier quiet window stays
        assertEquals(15_000L, p.quietLeft(75_000))
        assertTrue(p.start(PeekState.Kind.MAPS) && p.kind!!.dinerbotAfter)
        assertEquals(PeekState.Kind.MAPS, p.end(now = 80_000, quiet = false))
        assertEquals(0L, p.quietLeft(80_001))
        assertNull(p.end(80_002))
    }

    /** Dinerbot in front over a folder laid out as /proc: score 0 is front; all above 0 is behind;
     *  an unreadable score leaves it open; gone is "no" only when other processes could be read. */
    @Test fun dinerbotFront() {
        val pkg = "com.example.dinerbot"
        val proc = Files.createTempDirectory("proc").toFile()
        fun process(pid: Int, cmd: String, score: Int?) = File(proc, "$pid").run {
            mkdirs()
            File(this, "cmdline").writeBytes(cmd.toByteArray() + 0.toByte() + "--flag".toByteArray() + 0.toByte())
            score?.let { File(this, "oom_score_adj").writeText("$it\n") }
        }
        fun read() = DinerbotFront.scan(pkg, ownPid = 7, proc = proc)
        File(proc, "self").mkdirs()
        process(7, "eu.lanlevik.waiter", 0)
        assertEquals(DinerbotFront.Reading(null, null), read())
        process(1, "init", -1000)
        assertEquals(DinerbotFront.Reading(false, false), read())
        process(100, pkg, 200)
        process(101, "$pkg:remote", 900)
        assertEquals(DinerbotFront.Reading(false, true), read())
        process(102, "$pkg:ui", null)
        assertEquals(DinerbotFront.Reading(null, true), read())
        process(103, "${pkg}2", 0)
        assertEquals(DinerbotFront.Reading(null, true), read())
        process(100, pkg, 0)
        assertEquals(true, DinerbotFront.read(pkg, 7, proc))
        assertEquals(DinerbotFront.Reading(null, null), DinerbotFront.scan(pkg, 7, File(proc, "none")))
        proc.deleteRecursively()
    }
}
