package eu.lanlevik.waiter

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.SSLException

/**
 * Sdílená HTTP vrstva: otevření spojení s hlídanými přesměrováními, čtení odpovědi
 * s limitem velikosti a navazované stahování souborů s kontrolou velikosti a SHA-256.
 */
object HttpFetch {

    /** HTTP kódy, které se berou jako přesměrování a zpracovávají se ručně. */
    private val REDIRECTS = setOf(301, 302, 303, 307, 308)

    /** Horní mez počtu povolených přesměrování. */
    const val MAX_REDIRECTS = 3

    /** Timeout spojení v milisekundách. */
    const val CONNECT_TIMEOUT_MS = 10_000

    /** Timeout čtení v milisekundách. */
    const val READ_TIMEOUT_MS = 20_000

    /**
     * Otevře spojení a přesměrování prochází ručně: povolí jen `http`/`https`, jen na stejný
     * host a nejvýše [MAX_REDIRECTS]-krát. Ke každému požadavku přidá údaje z [DeviceCode].
     */
    fun open(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): HttpURLConnection {
        // Later hops are compared with this first host, not with the previous hop, so a chain of
        // redirects can never leave the original host.
        val source = URL(url)
        var target = source
        // Indices run 0..MAX_REDIRECTS, so with 3 it follows at most 3 redirects; a redirect seen
        // at index 3 throws below, which is why the loop never falls through.
        repeat(MAX_REDIRECTS + 1) { redirectIndex ->
            val connection = target.openConnection() as HttpURLConnection
            // Redirects are handled by hand so each target can be checked before the request is
            // sent again.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            // Keeps the body unencoded, so the bytes read match `Content-Length`, which `download`
            // compares against.
            connection.setRequestProperty("Accept-Encoding", "identity")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            DeviceCode.addTo(connection)

            // Reading `responseCode` sends the request, so every header must be set above this
            // line.
            val code = connection.responseCode
            if (code !in REDIRECTS) return connection

            val location = connection.getHeaderField("Location")
            // Each redirect response is closed here; only the final, non-redirect connection goes
            // back to the caller.
            connection.disconnect()

            if (location.isNullOrBlank()) {
                throw FetchException("redirect (HTTP $code) without Location", code)
            }

            // Resolves a relative `Location` against the current target.
            target = URL(target, location)
            val targetProtocol = target.protocol.lowercase(Locale.US)
            if (targetProtocol !in setOf("http", "https")) {
                throw FetchException("redirect to $target is not allowed", code)
            }
            if (!target.host.equals(source.host, ignoreCase = true)) {
                throw FetchException("redirect to another host (${target.host}) is not allowed", code)
            }
            if (redirectIndex >= MAX_REDIRECTS) {
                throw FetchException("more than $MAX_REDIRECTS redirects", code)
            }
        }
        error("redirect loop is unreachable")
    }

    /**
     * Přečte odpověď jako text (UTF-8) a hlídá maximální velikost **na bajty za běhu**.
     * Bez těla odpovědi vrátí prázdný řetězec.
     *
     * @param limit strop v bajtech
     */
    fun readText(conn: HttpURLConnection, limit: Int): String {
        val code = conn.responseCode
        // A non-2xx body comes back as text without throwing, so callers must check `responseCode`
        // themselves.
        val stream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: return ""
        return stream.use { s ->
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            while (true) {
                val n = s.read(chunk)
                if (n < 0) break
                out.write(chunk, 0, n)
                // Checked after each write, so memory use stays under `limit` plus one 8 KiB
                // chunk; a body of exactly `limit` bytes is accepted.
                if (out.size() > limit) throw FetchException("answer larger than ${limit / 1024} KiB")
            }
            String(out.toByteArray(), Charsets.UTF_8)
        }
    }

    /** Hlavička `Content-Length` nebo -1, když server nic neuvedl. Slouží k *předběžné*
     *  kontrole (kdy nemá smysl ani stahovat); skutečnou kontrolu dělá čtení proudu. */
    fun contentLength(conn: HttpURLConnection): Long =
        conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L

    /**
     * Stáhne soubor na disk po blocích (ne celý do paměti) a hlídá velikost i případný
     * kontrolní součet. Nejdřív zapisuje do `<dest>.part` a teprve po úspěšné kontrole
     * ho přejmenuje na `dest`.
     *
     * Přerušený stah se navazuje přes HTTP `Range` do `<dest>.part`. Zdroj musí vrátit
     * `206 Partial Content`; HTTP 200 na částečný požadavek znamená návrat celého obsahu,
     * takže starý prefix se zahodí. Je-li zadán `expectedSha`, ověří se SHA-256 celého souboru.
     *
     * @param url stahovaný obsah
     * @param dest cílový soubor
     * @param expectedSha očekávaný SHA-256 v hex, nebo null
     * @param expectedBytes očekávaná velikost (≤ 0 = neznámá)
     * @param onProgress průběžně hlásí počet dosud stažených bajtů
     * @return výsledný počet bajtů `dest`
     */
    fun download(
        url: String,
        dest: File,
        expectedSha: String?,
        expectedBytes: Long,
        onProgress: (Long) -> Unit = {},
    ): Long {
        val folder = dest.parentFile
            ?: throw FetchException("no folder for ${dest.name}")
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw FetchException("cannot create ${folder.path}")
        }
        val part = File(folder, dest.name + ".part")
        // A longer `.part` cannot be resumed. This also clears the overshoot the write loop can
        // leave when it throws.
        if (expectedBytes > 0 && part.length() > expectedBytes) {
            // `.part` delší než očekávaná velikost je vadný; začne se od nuly.
            part.delete()
        }
        var offset = if (part.isFile) part.length() else 0L
        // The `.part` is already complete, so no request is sent; it is only verified and renamed.
        if (offset > 0 && expectedBytes > 0 && offset == expectedBytes) {
            return finish(part, dest, expectedSha, expectedBytes)
        }
        val conn = open(
            url,
            "GET",
            if (offset > 0) mapOf("Range" to "bytes=$offset-") else emptyMap(),
        )
        try {
            val status = conn.responseCode
            val resumed = offset > 0 && status == HttpURLConnection.HTTP_PARTIAL
            if (!resumed) {
                // With offset reset to 0, the `FileOutputStream` below opens with append=false and
                // truncates the old prefix.
                if (status == HttpURLConnection.HTTP_OK) {
                    // Server odeslal celý soubor místo požadovaného výřezu. Proto je nutné
                    // předchozí úvodní bajty zahodit dříve, než se do `.part` začne zapisovat.
                    offset = 0L
                } else if (status == 416 && offset > 0) {
                    // Rozsah nesedí; `.part` se smaže a další pokus začne od nuly.
                    part.delete()
                    throw FetchException("HTTP 416 for ${dest.name}, restarting", status)
                } else {
                    when (status) {
                        HttpURLConnection.HTTP_NOT_FOUND ->
                            throw FetchException("HTTP 404: ${shortUrl(url)}", status)
                        else -> throw FetchException("HTTP $status: ${shortUrl(url)}", status)
                    }
                }
            }
            val remaining = contentLength(conn)
            // The announced rest must fill exactly the missing part, e.g. offset 1000 +
            // Content-Length 4000 = expected 5000.
            if (expectedBytes > 0 && remaining >= 0 && offset + remaining != expectedBytes) {
                part.delete()
                throw FetchException(
                    "size ${offset + remaining} instead of $expectedBytes: ${shortUrl(url)}",
                    badContent = true,
                )
            }
            // Counts from the resume offset, so progress and the size limit cover the whole file,
            // not only this response.
            var total = offset
            var lastReported = 0L
            conn.inputStream.use { input ->
                FileOutputStream(part, offset > 0).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Přerušení vlákna zastaví stahování po bloku; `.part` zůstane
                        // pro další navázání.
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedIOException("interrupted")
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                        if (expectedBytes > 0 && total > expectedBytes) {
                            throw FetchException(
                                "more bytes than announced: ${shortUrl(url)}",
                                badContent = true,
                            )
                        }
                        // Progress is reported at most every 512 KiB, with a final report after
                        // the loop.
                        if (total - lastReported >= 512 * 1024) {
                            lastReported = total
                            onProgress(total)
                        }
                    }
                    out.flush()
                    // `sync` zapíše data na disk dřív, než se soubor kontroluje a přejmenuje;
                    // chyba se ignoruje.
                    runCatching { out.fd.sync() }
                }
            }
            onProgress(total)
            // A short body keeps `.part`, so the next call resumes from where it stopped.
            if (remaining >= 0 && total != offset + remaining) {
                throw FetchException("connection lost at ${mb(total)} MB: ${shortUrl(url)}")
            }
            conn.disconnect()
            return finish(part, dest, expectedSha, expectedBytes)
        } catch (e: Throwable) {
            conn.disconnect()
            throw e
        }
    }

    /** Kontrola velikosti i součtu, pak přejmenování na cíl. */
    private fun finish(part: File, dest: File, expectedSha: String?, expectedBytes: Long): Long {
        val size = part.length()
        // A size mismatch keeps `.part`, because a shorter file can still be resumed.
        if (expectedBytes > 0 && size != expectedBytes)
            throw FetchException("${dest.name}: $size bytes instead of $expectedBytes")
        if (expectedSha != null && !sha256(part).equals(expectedSha, ignoreCase = true)) {
            part.delete()    // špatný součet dalším resume nevyléčíme
            throw FetchException(
                "${dest.name}: sha256 does not match (file damaged or replaced on the server)",
                badContent = true,
            )
        }
        if (!part.renameTo(dest)) {
            // Cíl může existovat; smaže se a přejmenování se zopakuje.
            dest.delete()
            if (!part.renameTo(dest)) throw FetchException("cannot rename ${part.name}")
        }
        return size
    }

    /** SHA-256 souboru v hex. */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().toHex()
    }

    /**
     * 1048576 bytes = 1 MiB, e.g. 1572864 gives "1.5". `Locale.US` keeps the decimal point
     * independent of the device language.
     */
    fun mb(bytes: Long): String = String.format(Locale.US, "%.1f", bytes.toDouble() / 1048576.0)

    private fun shortUrl(url: String): String =
        url.substringBefore('?').let { if (it.length > 90) "…" + it.takeLast(88) else it }

    /** Čitelný popis chyby pro uživatele. */
    fun explain(ctx: Context, t: Throwable, url: String): String {
        // An unparsable URL is shown whole in place of a host.
        val host = try { URL(url).host } catch (_: Throwable) { url }
        // `SocketTimeoutException` extends `InterruptedIOException`, so its branch must stay above
        // the interrupted one. `FetchException` is an `IOException` and is matched first.
        return when (t) {
            is FetchException -> t.message ?: "?"
            is SocketTimeoutException -> ctx.getString(R.string.net_timeout, host)
            is UnknownHostException -> ctx.getString(R.string.net_unknown_host, host)
            is ConnectException, is NoRouteToHostException -> ctx.getString(R.string.net_no_connect, host)
            is SSLException -> ctx.getString(R.string.net_ssl, host, t.message ?: "")
            is InterruptedIOException -> ctx.getString(R.string.net_interrupted)
            else -> "${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /**
     * Chyba stahování; `code` je HTTP kód (0 = žádný), `badContent` značí obsah, který nesedí
     * s očekávanou velikostí nebo kontrolním součtem.
     */
    class FetchException(
        message: String,
        val code: Int = 0,
        cause: Throwable? = null,
        val badContent: Boolean = false,
    ) : IOException(message, cause)
}
