package eu.lanlevik.waiter

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * The "switch restaurant" list, read from a small static JSON file.
 *
 * Format (served as `restaurants.json`):
 *
 *     { "restaurants": [ { "id": "…", "name": "…", "city": "…", "url": "https://…" }, … ] }
 *
 * Entry count and name length are capped; anything that isn't an https origin is dropped.
 */
object RestaurantDirectory {
    /** Directory filename, fetched from the server root. */
    const val FILE = "restaurants.json"

    const val MAX_ENTRIES = 40
    private const val MAX_BYTES = 64 * 1024

    data class Entry(val id: String, val name: String, val city: String, val url: String) {
        val label get() = if (city.isEmpty()) name else "$name · $city"
    }

    /** Entries used when no usable list is saved. */
    val BUILT_IN = listOf(
        Entry("maxipizza", "Corner Trattoria", "Łódź", "https://trattoria.example"),
        Entry("demo", "Bistro Aurora (demo)", "Demoville", "https://waiter.example"),
    )

    /** Parse a directory file; anything malformed or not https comes out shorter. */
    fun parse(text: String?): List<Entry> {
        if (text.isNullOrBlank()) return emptyList()
        val list = try { JSONObject(text).optJSONArray("restaurants") } catch (e: Exception) { null }
            ?: return emptyList()
        val result = mutableListOf<Entry>()
        val seen = HashSet<String>()
        for (i in 0 until list.length()) {
            val o = list.optJSONObject(i) ?: continue
            val name = Restaurant.str(o, "name")?.take(60) ?: continue
            val url = Restaurant.str(o, "url")
                ?.let { ServerAddress.normalize(it) }
                ?.takeIf { it.startsWith("https://") }
                ?: continue
            // Duplicates are matched on the normalized url, ignoring case, and the first entry
            // wins; a later entry with the same url is dropped even if its name differs.
            if (!seen.add(url.lowercase())) continue
            // Without an id, the url stands in as the id.
            result += Entry(Restaurant.str(o, "id") ?: url, name, Restaurant.str(o, "city")?.take(40) ?: "", url)
            // The cap counts kept entries, so skipped or malformed items do not use up slots.
            if (result.size >= MAX_ENTRIES) break
        }
        return result
    }

    /** The saved list, or the built-ins when nothing usable is saved. */
    fun entries(stored: String?): List<Entry> = parse(stored).ifEmpty { BUILT_IN }

    /** The entry whose url shares [server]'s origin, if any. */
    fun current(entries: List<Entry>, server: String): Entry? =
        entries.firstOrNull { ServerAddress.sameOrigin(it.url, server) }

    /**
     * Fetch `<base>/restaurants.json`; the validated raw text, or null
     * (non-200 response, network error, oversized body, nothing usable).
     */
    fun fetch(base: String): String? {
        if (base.isBlank()) return null
        val con = try { HttpFetch.open("${base.trimEnd('/')}/$FILE") } catch (e: Exception) { return null }
        return try {
            if (con.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = con.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var read: Int
                while (input.read(buf).also { read = it } >= 0) {
                    out.write(buf, 0, read)
                    // Checked after each chunk, so a body of exactly MAX_BYTES is accepted and
                    // anything larger yields null; the finally block still disconnects.
                    if (out.size() > MAX_BYTES) return null
                }
                out.toByteArray()
            }
            val text = String(body, Charsets.UTF_8)
            // Returns the raw text, not the parsed list, and only when at least one entry survives
            // parsing, so a saved copy always yields entries.
            if (parse(text).isEmpty()) null else text
        } catch (e: Exception) {
            null
        } finally {
            con.disconnect()
        }
    }
}
