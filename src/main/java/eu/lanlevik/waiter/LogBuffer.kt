package eu.lanlevik.waiter

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** Кольцо строк лога + разбор метки ЧЧ:ММ:СС. */
class LogBuffer(private val capacity: Int = 100) {

    private val lines = ArrayDeque<String>()

    @Synchronized
    fun add(line: String) {
        lines.addLast(line)
        // The oldest lines drop first. A capacity of 0 keeps nothing.
        while (lines.size > capacity) lines.removeFirst()
    }

    /** Если последняя строка без метки совпадает с новой — заменить её новой. */
    @Synchronized
    fun addCollapsing(line: String) {
        // Lines are compared with their stamps stripped, so the same text at a later time replaces
        // the previous line. On an empty buffer, null never equals the text.
        if (lines.peekLast()?.let { unstamped(it) } == unstamped(line)) lines.removeLast()
        add(line)
    }

    @Synchronized
    fun lines(): List<String> = lines.toList()

    @Synchronized
    fun clear() = lines.clear()

    companion object {
        // Two-digit fields and one or more spaces. The two spaces written by stamp() are both
        // stripped.
        private val STAMP = Regex("^[0-9]{2}:[0-9]{2}:[0-9]{2} +")

        /** Метка ЧЧ:ММ:СС в локальной зоне перед текстом — в формате, который понимает [unstamped]. */
        fun stamp(text: String, now: Date = Date()): String =
            SimpleDateFormat("HH:mm:ss", Locale.US).format(now) + "  " + text

        /** Текст строки лога без ведущей метки времени ("ЧЧ:ММ:СС  текст" → "текст"). */
        fun unstamped(line: String): String {
            val m = STAMP.find(line) ?: return line
            return line.substring(m.range.last + 1)
        }
    }
}
