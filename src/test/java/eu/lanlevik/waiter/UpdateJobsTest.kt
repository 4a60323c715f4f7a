package eu.lanlevik.waiter

import android.content.Intent
import android.provider.OpenableColumns
import android.view.View
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import eu.lanlevik.waiter.Kiosk.Companion.runFor
import eu.lanlevik.waiter.Kiosk.Companion.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest

// The app's update: waiter.apk with its version beside it on the stand-in, as a tester puts them.


/** An apk of [pkg] with version [code], linked by aapt2 from a bare manifest, put up as waiter.apk. */
private fun StandIn.publish(pkg: String, name: String, code: Int) {
    val manifest = file("update-manifest.xml")
    manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
        android:versionCode="$code" android:versionName="$name"><application/></manifest>""")
    val aapt = ProcessBuilder("aapt2", "link", "--manifest", manifest.path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-o", file("waiter.apk").path)
        .redirectErrorStream(true).start()
    check(aapt.waitFor() == 0) { aapt.inputStream.bufferedReader().readText() }
    file("waiter.version.txt").writeText("$name $code\n")
}

/** The operator opens the menu (which checks for an update) and waits for the check's answer. */
private fun Kiosk.menuAfterCheck() {
    waitUntil("the restaurant") { Core.restaurants.current != null }
    operatorMenu()
    waitUntil("the version asked for") { "GET /waiter.version.json → 200" in server.file("server.out").readText() }
    runFor(1_000)
}

/** The menu offers the newer version; the press downloads, checks and hands it to the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class UpdateJobTest {
    @Test
    fun newerVersionOfferedDownloadedAndHandedToTheInstaller() = Kiosk.session { k ->
        k.server.publish("eu.lanlevik.waiter", "0.1.2", 3)
        // the staff have let Waiter install apps (Android's "unknown apps" setting)
        shadowOf(k.app.packageManager).setCanRequestPackageInstalls(true)
        k.menuAfterCheck()
        assertEquals(k.app.getString(R.string.app_line_update, "0.1.1", "0.1.2"), k.text(R.id.appStatus))
        assertEquals(k.app.getString(R.string.btn_update, "0.1.2"), k.text(R.id.btnUpdate))

        k.view(R.id.btnUpdate).performClick()
        val done = k.app.getString(R.string.update_installer, "0.1.2")
        waitUntil("the installer") { k.text(R.id.appStatus).endsWith(done) }
        val intent = shadowOf(k.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        assertEquals("content" to "eu.lanlevik.waiter.updates", intent.data!!.scheme to intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // the provider hands out the downloaded file (read through it: name and size)
        k.app.contentResolver.query(intent.data!!, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            assertEquals("waiter.apk" to k.server.file("waiter.apk").length(),
                c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // Waiter steps aside for the installer; the cabinet does not bring it back meanwhile
        assertTrue(shadowOf(k.service).isStoppedBySelf)
        assertTrue(WaiterOverlayService.installerOpenedAt != 0L)
    }
}

/** A file changed on the server after the check: its sha256 does not match, nothing is installed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class UpdateShaJobTest {
    @Test
    fun fileNotMatchingItsSha256IsRefused() = Kiosk.session { k ->
        k.server.publish("eu.lanlevik.waiter", "0.1.2", 3)
        k.menuAfterCheck()
        k.server.file("waiter.apk").let { f -> f.writeBytes(f.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }) }
        k.view(R.id.btnUpdate).performClick()
        val failed = k.app.getString(R.string.update_failed,
            "waiter.apk: sha256 does not match (file damaged or replaced on the server)")
        waitUntil("the refusal") { k.text(R.id.appStatus).endsWith(failed) }
        assertTrue(Core.log.lines().any { it.endsWith(failed) })
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(k.app).peekNextStartedActivity()?.action)
        assertTrue(k.view(R.id.btnUpdate).isEnabled)
    }
}

/** An apk of another app is refused by its package. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class UpdatePackageJobTest {
    @Test
    fun apkOfAnotherPackageIsRefused() = Kiosk.session { k ->
        k.server.publish("eu.lanlevik.other", "0.1.2", 3)
        k.menuAfterCheck()
        k.view(R.id.btnUpdate).performClick()
        val wrong = k.app.getString(R.string.update_wrong_package, "eu.lanlevik.other")
        waitUntil("the refusal") { k.text(R.id.appStatus).endsWith(k.app.getString(R.string.update_failed, wrong)) }
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(k.app).peekNextStartedActivity()?.action)
    }
}

/** The same version on the server: nothing is offered. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Kiosk.TABLET)
class UpdateNoneJobTest {
    @Test
    fun noNewerVersionNoButton() = Kiosk.session { k ->
        k.server.publish("eu.lanlevik.waiter", "0.1.1", 2)
        k.menuAfterCheck()
        assertEquals(View.GONE, k.view(R.id.btnUpdate).visibility)
        assertEquals(k.app.getString(R.string.app_line, "0.1.1", 2), k.text(R.id.appStatus))
    }
}

/** Rules of the update: the version file and the download's resume and checks. */
class UpdateRulesTest {

    /** Name, code, bytes and a 64-hex sha256 (any case) are all needed. */
    @Test fun versionInfo() {
        val sha = "AB".repeat(32)
        assertEquals(VersionInfo("0.1.2", 3, 999, sha.lowercase()),
            VersionInfo.parse("""{"version_name":" 0.1.2 ","version_code":3,"bytes":999,"sha256":"$sha"}"""))
        for (bad in listOf(
            """{"version_name":null,"version_code":3,"bytes":999,"sha256":"$sha"}""",
            """{"version_name":"0.1.2","version_code":"x","bytes":999,"sha256":"$sha"}""",
            """{"version_name":"0.1.2","version_code":3,"bytes":0,"sha256":"$sha"}""",
            """{"version_name":"0.1.2","version_code":3,"bytes":999,"sha256":"${sha.drop(1)}"}""",
            "<html>",
        )) assertNull(bad, VersionInfo.parse(bad))
    }

    private val body = ByteArray(300_000) { (it * 7).toByte() }
    private val size = body.size.toLong()
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private val dir = Files.createTempDirectory("fetch").toFile()
    private val dest = File(dir, "waiter.apk")
    private val part = File(dir, "waiter.apk.part")

    private fun HttpExchange.send(status: Int, bytes: ByteArray) {
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** A local server [answer]ing each request (with the start of the range asked for, else 0). */
    private fun serve(answer: (x: HttpExchange, from: Int) -> Unit, test: (url: String, ranges: List<String?>) -> Unit) {
        val ranges = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            val range = x.requestHeaders.getFirst("Range")
            ranges += range
            answer(x, range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0)
        }
        server.start()
        try {
            test("http://127.0.0.1:${server.address.port}/waiter.apk", ranges)
        } finally {
            server.stop(0)
        }
    }

    /** A dropped connection keeps the .part; the next call asks for the rest only and checks the whole. */
    @Test fun downloadResumes() {
        var first = true
        serve({ x, from ->
            if (first) {
                first = false
                x.sendResponseHeaders(200, size)
                x.responseBody.apply { write(body, 0, 100_000); flush() }
                throw IOException("the line drops")
            }
            x.send(206, body.copyOfRange(from, body.size))
        }) { url, ranges ->
            assertTrue(runCatching { HttpFetch.download(url, dest, sha, size) }.exceptionOrNull() is IOException)
            assertEquals(100_000L, part.length())
            assertEquals(size, HttpFetch.download(url, dest, sha, size))
            assertEquals(listOf(null, "bytes=100000-"), ranges)
            assertArrayEquals(body, dest.readBytes())
            assertFalse(part.exists())
        }
    }

    /** A whole answer to a range drops the old part; a wrong size or sha256 leaves nothing to resume. */
    @Test fun downloadChecks() {
        serve({ x, _ -> x.send(200, body) }) { url, ranges ->
            part.writeBytes(ByteArray(5_000))
            HttpFetch.download(url, dest, sha, size)
            assertEquals("bytes=5000-", ranges.single())
            assertArrayEquals(body, dest.readBytes())
            dest.delete()
            for ((wantSha, wantBytes) in listOf("0".repeat(64) to size, sha to size + 1)) {
                val e = runCatching { HttpFetch.download(url, dest, wantSha, wantBytes) }.exceptionOrNull()
                assertTrue("$e", e is HttpFetch.FetchException && e.badContent)
                assertFalse(part.exists() || dest.exists())
            }
        }
    }
}
