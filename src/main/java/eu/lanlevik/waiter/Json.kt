/*
 * Turns loosely typed JSON values into Kotlin values: trimmed non-blank strings, finite-default
 * numbers and epoch milliseconds. For a time string, timeMs calls isoMs, which checks the whole
 * string against the regex, reads the seconds part as UTC, adds the fraction and removes the
 * offset.
 */
package eu.lanlevik.waiter

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Small helpers for reading JSON defensively: a wrong or missing field yields null or a
 * default, never an exception.
 */
object Json {

    /**
     * A number comes back as its text, so a numeric id still reads as a string.
     */
    fun str(j: JSONObject, key: String): String? {
        if (!j.has(key) || j.isNull(key)) return null
        val v = j.opt(key)
        return when (v) {
            is String -> v.trim().takeIf { it.isNotEmpty() }
            is Number -> v.toString()
            else -> null
        }
    }

    /**
     * A NaN result is also turned into 0.0.
     */
    fun num(j: JSONObject, key: String): Double = j.optDouble(key, 0.0).let { if (it.isNaN()) 0.0 else it }

    fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until a.length()) {
            // Elements that are not strings are skipped, not converted.
            val s = a.opt(i) as? String ?: continue
            s.trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        }
        return out
    }

    /** ISO date, or a number (ms, or s where value <= 1e11), or null. */
    fun timeMs(v: Any?): Long? {
        if (v is Number) {
            val n = v.toDouble()
            if (n.isNaN() || n <= 0) return null
            // 1.7e9 is taken as seconds and becomes 1.7e12 ms; 1.7e12 is kept as is.
            return (if (n > 1e11) n else n * 1000).toLong()
        }
        if (v is String) {
            return isoMs(v.trim())
        }
        return null
    }

    private val ISO = Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(\.\d+)?(Z|[+-]\d{2}:?\d{2})?$""")

    private fun isoMs(s: String): Long? {
        val m = ISO.matchEntire(s) ?: return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            val base = fmt.parse(m.groupValues[1])?.time ?: return null
            // fraction
            val frac = m.groupValues[2].let { if (it.isEmpty()) 0L else ("0$it").toDouble().times(1000).toLong() }
            var ms = base + frac
            val tz = m.groupValues[3]
            if (tz.isNotEmpty() && tz != "Z") {
                val sign = if (tz[0] == '-') -1 else 1
                val t = tz.substring(1).replace(":", "")
                // "+02:00" gives 7,200,000 ms, and subtracting it turns local time into UTC.
                val off = sign * (t.substring(0, 2).toInt() * 60 + t.substring(2, 4).toInt()) * 60000L
                ms -= off
            }
            ms
        } catch (e: Exception) {
            null
        }
    }
}
