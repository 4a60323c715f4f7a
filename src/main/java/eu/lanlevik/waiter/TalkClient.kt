/*
 * Builds talk endpoint URLs, uploads a WAV clip by POST and parses the JSON answer into a
 * TalkReply, and downloads a file to disk with retries. absolute and resolve turn a relative or
 * redirected URL into the full address a fetch can use. No state is shared between calls: each
 * method opens its own HttpURLConnection and disconnects it before returning.
 */
package eu.lanlevik.waiter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

object TalkClient {

    private const val CONNECT_TIMEOUT_MS = 30000
    private const val READ_TIMEOUT_MS    = 30000
    private const val PROBE_TIMEOUT_MS   = 10000
    /**
     * With 3, download makes up to 4 attempts and sleeps 3 times between them.
     */
    private const val DOWNLOAD_RETRIES   = 3
    private const val RETRY_PAUSE_MS     = 500L
    private const val MAX_ANSWER         = 262144

    /**
     * Carries the HTTP status code, so download can tell a server refusal from a transport failure
     * and skip retrying it.
     */
    class HttpStatusException(val code: Int, message: String) : IOException(message)

    /**
     * Each value is form-encoded, so tenant "a b" becomes "a+b". base is used as given, so a
     * trailing slash yields "//talk".
     */
    fun talkUrl(base: String, tenant: String, session: String, lang: String, table: String?): String {
        val sb = StringBuilder("$base/talk?tenant=${enc(tenant)}&session=${enc(session)}&lang=${enc(lang)}")
        if (table != null) sb.append("&table=").append(enc(table))
        return sb.toString()
    }

    fun absolute(base: String, url: String): String =
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) url
        else base + (if (url.startsWith("/")) "" else "/") + url

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    fun post(
        url: String,
        wav: ByteArray,
        prepare: (HttpURLConnection) -> Unit,
        onUploaded: () -> Unit = {},
    ): TalkReply {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"
            con.connectTimeout = CONNECT_TIMEOUT_MS
            con.readTimeout = READ_TIMEOUT_MS
            con.doOutput = true
            con.useCaches = false
            // With redirects off, a 3xx answer is read as it is and ends in one of the two
            // exceptions below.
            con.instanceFollowRedirects = false
            con.setRequestProperty("Content-Type", "audio/wav")
            con.setRequestProperty("Accept", "application/json")
            // prepare runs after the defaults so it can override them, and before the body is
            // opened, because request properties can no longer be changed once the connection is
            // connected.
            prepare(con)

            // Sends a Content-Length of wav.size and streams the body instead of buffering it
            // inside the connection.
            con.setFixedLengthStreamingMode(wav.size)
            con.outputStream.use { out ->
                out.write(wav)
                out.flush()
            }
            // Fires after the body is flushed but before waiting for the status, which separates
            // upload time from server time.
            onUploaded()

            val code = con.responseCode
            val text = HttpFetch.readText(con, MAX_ANSWER)
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                // A non-JSON body keeps the status and at most 120 trimmed characters of the text
                // for the message.
                throw IOException("сервер ответил HTTP $code — не JSON: ${text.trim().take(120)}")
            }
            // Both conditions are needed, and a missing "ok" counts as false. For example, 200
            // with {"ok":false,"error":"x"} throws HttpStatusException(200) carrying "x".
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val msg = Json.str(json, "message") ?: Json.str(json, "error") ?: "ok=false"
                throw HttpStatusException(code, "сервер ответил HTTP $code: $msg")
            }
            return TalkReply.parse(json)
        } finally {
            con.disconnect()
        }
    }

    /**
     * Sends a HEAD request with redirects followed. After the status arrives, con.url holds the
     * final location. Any failure, including a timeout, returns the input unchanged.
     */
    fun resolve(url: String): String {
        var con: HttpURLConnection? = null
        return try {
            con = URL(url).openConnection() as HttpURLConnection
            con.requestMethod = "HEAD"
            con.instanceFollowRedirects = true
            con.connectTimeout = PROBE_TIMEOUT_MS
            con.readTimeout = PROBE_TIMEOUT_MS
            con.useCaches = false
            con.setRequestProperty("Connection", "close")
            // Read only to make the request happen; the value is ignored.
            con.responseCode
            con.url?.toString() ?: url
        } catch (_: Throwable) {
            url
        } finally {
            // Wrapped so that a failing disconnect cannot replace the returned URL.
            runCatching { con?.disconnect() }
        }
    }

    fun download(url: String, file: File, pauseMs: Long = RETRY_PAUSE_MS): Long {
        var attempt = 0
        while (true) {
            try {
                return downloadOnce(url, file)
            } catch (e: HttpStatusException) {
                throw e
            } catch (e: IOException) {
                attempt++
                if (attempt > DOWNLOAD_RETRIES)
                    // With the defaults, the count reads 4, and the last error is kept as the
                    // cause.
                    throw IOException("${e.message} (попыток: $attempt)", e)
                // Blocks the calling thread. An interrupt throws InterruptedException, which
                // leaves the loop.
                Thread.sleep(pauseMs)
            }
        }
    }

    private fun downloadOnce(url: String, file: File): Long {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = "GET"
            con.instanceFollowRedirects = true
            con.connectTimeout = CONNECT_TIMEOUT_MS
            con.readTimeout = READ_TIMEOUT_MS
            con.useCaches = false
            val code = con.responseCode
            if (code !in 200..299)
                // Checked before the file is opened, so a refused download leaves any existing
                // file untouched.
                throw HttpStatusException(code, "голос не скачался: HTTP $code")
            file.parentFile?.mkdirs()
            var total = 0L
            con.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        total += n
                    }
                    output.flush()
                }
            }
            // An empty body is a plain IOException, so download retries it; the empty file stays
            // on disk.
            if (total == 0L) throw IOException("голос пустой (0 байт)")
            return total
        } finally {
            con.disconnect()
        }
    }
}
