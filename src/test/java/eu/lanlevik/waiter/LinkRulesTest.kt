package eu.lanlevik.waiter

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Rules of the links: heartbeat, open requests, back-off, robot, stop, restaurant sync. */
class LinkRulesTest {

    /** The robot code never leaves the device: every key, everywhere in a line. */
    @Test fun logMasksCodes() {
        assertEquals(listOf("a *** b ***", "***/*** c"), RecentLog.pick(listOf("a K1 b K1", "K1/K2 c"), listOf("K1", "K2")))
    }

    /** The newest lines whose JSON array fits the budget in UTF-8 bytes, in order. */
    @Test fun logFitsBudget() {
        val lines = listOf("old", "żółw \"x\"", "/path", "new")
        for (n in 1..lines.size) {
            val bytes = JSONArray(lines.takeLast(n)).toString().toByteArray(Charsets.UTF_8).size
            assertEquals(lines.takeLast(n), RecentLog.fit(lines, bytes))
            assertEquals(lines.takeLast(n - 1), RecentLog.fit(lines, bytes - 1))
        }
        assertEquals(emptyList<String>(), RecentLog.fit(lines, -100))
    }

    /** The cabinet's open request: each token once; a blank or done one is none. */
    @Test fun openRequest() {
        fun req(json: String, done: String? = null) = Reopen.request(JSONObject(json), done)
        assertEquals("t2", req("""{"open_request":{"token":"t2"}}""", done = "t1"))
        assertNull(req("""{"open_request":{"token":"t1"}}""", done = "t1"))
        assertNull(req("""{"open_request":{"token":"  "}}"""))
        assertNull(req("""{"token":"t1"}"""))
        // what it does: the installer wins, then a stopped Waiter opens, then the maps give way
        val on = Reopen::onRequest  // isRunning, mapsOpen, installing
        assertEquals(listOf(Reopen.Do.INSTALLING, Reopen.Do.OPEN, Reopen.Do.BACK_FROM_MAPS, Reopen.Do.ALREADY_OPEN),
            listOf(on(false, true, true), on(false, true, false), on(true, true, false), on(true, false, false)))
        val installing = { openedAt: Long, now: Long -> Reopen.installing(openedAt, now, 180_000) }
        assertEquals(listOf(false, true, false), listOf(installing(0, 1_000), installing(5_000, 184_999), installing(5_000, 185_000)))
    }

    /** The Waiter tile: shown only when running and not behind the maps; whole seconds since closing. */
    @Test fun overlayTile() {
        val closed = Reopen.overlayJson(false, true, true, closedAt = 10_000, now = 135_900, mapsOpen = false)
        assertEquals(125L to false, closed.getLong("closed_for_s") to closed.getBoolean("shown"))
        assertFalse(Reopen.overlayJson(true, false, true, 0, 0, mapsOpen = true).getBoolean("shown"))
        assertTrue(Reopen.overlayJson(true, false, true, 0, 0, mapsOpen = false).getBoolean("shown"))
        assertTrue(Reopen.overlayJson(true, true, false, closedAt = 0, now = 20_000, mapsOpen = false).isNull("closed_for_s"))
    }

    /** Back-off steps are clamped to the last; none before a failure; null once given up. */
    @Test fun backoff() {
        val steps = longArrayOf(2_000, 5_000, 15_000)
        assertEquals(listOf(0L, 2_000L, 5_000L, 15_000L, 15_000L), (0..4).map { backoffMs(it, steps) })
        assertNull(backoffMs(2, steps, giveUpAfter = 2))
    }

    /** A refused code is held back for the retry time, on that key only. */
    @Test fun codeRefusal() {
        val c = CodeRefusal(retryMs = 1_000)
        c.refused("a\n1", 100)
        assertTrue(c.blocked("a\n1", 1_099))
        assertFalse(c.blocked("a\n1", 1_100))
        assertFalse(c.blocked("b\n1", 500))
    }

    /** The robot drives on both legs (stop buttons show); its table counts only while at it. */
    @Test fun robotState() {
        assertEquals(RobotState.OFFLINE to false, RobotState.parse(null).let { it.state to it.driving })
        fun st(s: String) = RobotState.parse(JSONObject("""{"state":"$s","trip":{"table":"t5"}}"""))
        assertEquals(listOf(true, true, false, false), listOf("to_table", "returning", "at_table", "idle").map { st(it).driving })
        assertEquals("t5" to null, st("at_table").atTable to st("to_table").atTable)
    }

    /** A stop fails on 'failed'; with no cancel the robot drives on if it is (or was) returning. */
    @Test fun stopOutcome() {
        val back = RobotState.parse(JSONObject("""{"state":"returning"}"""))
        val idle = RobotState.parse(JSONObject("""{"state":"idle"}"""))
        assertTrue(Stopped(null, "failed").failed)
        assertFalse(Stopped(null, null).failed)
        assertTrue(Stopped(back, "none").drivesOnAnyway(idle))
        assertTrue(Stopped(null, "none").drivesOnAnyway(back))
        assertFalse(Stopped(idle, "none").drivesOnAnyway(back))
        assertFalse(Stopped(back, "cancelled").drivesOnAnyway(back))
    }

    private val sha = "a".repeat(64)
    private val site = """{"schema":1,"id":"r1","name":"R","languages":["pl"],"brand":{"logo":"logo.png"},
        "categories":[{"id":"c"}],"dishes":[{"id":"d","category":"c","price":1,"image":"soup.jpg"}]}"""
    private fun asset(name: String, sha: String, url: String, bytes: Int = 0) =
        """"$name":{"sha256":"$sha","url":"$url","bytes":$bytes}"""

    /** A reply without JSON, a valid hash or a restaurant is refused; bad asset entries are skipped. */
    @Test fun publishedRestaurant() {
        for (bad in listOf("no", """{"restaurant":$site}""", """{"hash":"abc","restaurant":$site}""", """{"hash":"$sha"}"""))
            try { PublishedRestaurant.parse(bad, "http://h"); fail(bad) } catch (_: RestaurantException) {}
        val b = "b".repeat(64)
        val p = PublishedRestaurant.parse("""{"hash":"${sha.uppercase()}","restaurant":$site,"assets":{
            ${asset("logo.png", b, "/m/logo.png")}, ${asset("soup.jpg", sha, "https://cdn/s.jpg")},
            ${asset("Big.png", sha, "/x")}, ${asset("ftp.png", sha, "ftp://h/x")},
            ${asset("bad.png", "xyz", "/x")}, ${asset("twin.png", b, "/m/twin.png")}}}""", "http://h/")
        assertEquals(sha, p.hash)
        assertEquals(setOf("logo.png", "soup.jpg", "twin.png"), p.assets.keys)
        assertEquals("http://h/m/logo.png", p.assets["logo.png"]?.url)
        assertEquals(listOf("logo.png", "soup.jpg"), p.files().map { it.name })  // one file per content
    }

    /** Missing or resized files download; orphans go, not kept paths or parts still due. */
    @Test fun syncPlan() {
        val p = PublishedRestaurant.parse("""{"hash":"$sha","restaurant":$site,"assets":{${asset("logo.png", sha, "/l", 10)},
            ${asset("soup.jpg", "c".repeat(64), "/s")}}}""", "http://h")
        val logo = "img/$sha.png"
        val soup = "img/${"c".repeat(64)}.jpg"
        val plan = SyncPlanner.plan(p, mapOf(logo to 9L, "$logo.part" to 3L, soup to 77L, "$soup.part" to 1L,
            "img/old.jpg" to 5L, "img/kept.jpg" to 5L), keep = setOf("img/kept.jpg"))
        assertEquals(listOf(logo), plan.toDownload.map { it.path })
        assertEquals(listOf("$soup.part", "img/old.jpg"), plan.toDelete)
        assertTrue(SyncPlanner.plan(p, mapOf(logo to 10L, soup to 1L)).complete)
    }
}
