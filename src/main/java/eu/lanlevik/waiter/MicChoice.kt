package eu.lanlevik.waiter

/** Логика выбора порядка, в котором пробуются микрофоны. */
object MicChoice {
    const val AUTO = "auto"      // USB, при отказе — встроенный, при отказе — по умолчанию ОС
    const val USB = "usb"        // сначала USB-гарнитура
    const val BUILTIN = "builtin" // сначала встроенный
    val ALL = listOf(AUTO, USB, BUILTIN)

    /** Источник записи: USB, встроенный или выбор ОС по умолчанию. */
    enum class Mic { USB, BUILTIN, DEFAULT }

    /** Порядок попыток открыть микрофон: выбранный тип → второй → по умолчанию ОС. */
    fun order(choice: String, hasUsb: Boolean, hasBuiltin: Boolean): List<Mic> {
        // Any unknown choice, AUTO included, tries USB first. Absent types are filtered out, and
        // DEFAULT is always appended, so the list is never empty.
        val want = when (choice) {
            USB -> listOf(Mic.USB, Mic.BUILTIN)
            BUILTIN -> listOf(Mic.BUILTIN, Mic.USB)
            else -> listOf(Mic.USB, Mic.BUILTIN)
        }.filter { (it == Mic.USB && hasUsb) || (it == Mic.BUILTIN && hasBuiltin) }
        // последним всегда идёт системный выбор ОС
        return want + Mic.DEFAULT
    }
}
