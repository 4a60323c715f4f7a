package eu.lanlevik.waiter

import org.json.JSONObject

/**
 * Отбор строк журнала для пульса: без кода робота и не больше заданного объёма.
 */
object RecentLog {
    /** Что стоит в строке вместо кода. */
    private const val MASK = "***"

    /**
     * Строки журнала, где каждый ключ (код робота) заменён на [MASK]: код не покидает устройство.
     * Keys must not be empty; the caller drops an empty code.
     */
    fun pick(lines: List<String>, keys: List<String>): List<String> =
        lines.map { line -> keys.fold(line) { acc, key -> acc.replace(key, MASK) } }

    /**
     * Самые свежие строки, чей JSON-массив (`JSONArray(lines).toString()`, в байтах UTF-8)
     * умещается в [budget]; порядок — от старых к новым.
     *
     * The array costs 2 bytes for its brackets, each line its quoted text, and each line after
     * the first one byte for the comma. The walk goes from the newest line back and stops at the
     * first that does not fit, so the kept lines stay one unbroken tail. A budget below 1 (even
     * a negative one) keeps nothing, since the smallest array with a line, `[""]`, is 4 bytes.
     */
    fun fit(lines: List<String>, budget: Int): List<String> {
        var used = 2
        var from = lines.size
        while (from > 0) {
            // quote() escapes exactly as JSONArray.toString() does.
            val cost = JSONObject.quote(lines[from - 1]).toByteArray(Charsets.UTF_8).size +
                if (from < lines.size) 1 else 0
            if (used + cost > budget) break
            used += cost
            from--
        }
        return lines.subList(from, lines.size).toList()
    }
}
