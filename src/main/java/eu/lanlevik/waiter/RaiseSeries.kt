package eu.lanlevik.waiter

/**
 * Серия подъёмов окон после DINERBOT, сводимая в одну строку.
 */
class RaiseSeries(
    /** Причина подъёма — попадает в строку. */
    private val why: String,
    /** Сколько подъёмов ожидается; по нему считается [complete]. */
    private val planned: Int,
    /** Когда серия открыта. */
    val openedAt: Long
) {
    private class Note(
        val atMs: Long,
        val how: How,
        val remark: String?
    )

    enum class How { CLEAN, GAP, NONE }

    private val notes = ArrayList<Note>()

    val complete: Boolean get() = notes.size >= planned

    /** Сколько подъёмов уже записано. */
    val size: Int get() = notes.size

    fun add(atMs: Long, how: How, remark: String? = null) {
        // A blank remark is stored as null so that the line gets no empty parentheses.
        notes.add(Note(atMs, how, remark?.takeIf { it.isNotBlank() }))
    }

    /** Одна строка на всю серию; cut, если задан, дописывается в конец. */
    fun line(mode: String, cut: String? = null): String {
        // Seconds are rounded to the nearest whole: 1499 ms prints "+1" and 1500 ms prints "+2". "
        // с" is appended only when there are notes; an empty series prints just "—".
        val marks = if (notes.isEmpty()) "—" else notes.joinToString(", ") { n ->
            "+${(n.atMs + 500) / 1000}${n.remark?.let { " ($it)" } ?: ""}"
        } + " с"
        val gaps = notes.count { it.how == How.GAP }
        // GAP counts as a done raise, and only NONE does not, so the "из $did" total includes the
        // gaps.
        val did = notes.count { it.how != How.NONE }
        val result = when {
            did == 0 -> "поднимать было нечего"
            gaps == 0 -> "без просвета ($mode)"
            else -> "просвет возможен в $gaps из $did"
        }
        val tail = if (cut == null) "" else " · $cut"
        return "Окна наверху после DINERBOT ($why): $marks — $result$tail"
    }
}
