package eu.lanlevik.waiter

/**
 * Цветной знак категории: буква и цвет. Стоит на плитке блюда, пока нет картинки.
 */
data class Glyph(val letter: String, val color: Int) {
    companion object {
        /** Muted tones dark enough to carry a light letter; far apart in hue so categories differ. */
        private val COLORS = intArrayOf(
            0xFFB23A48.toInt(), 0xFF2E7D32.toInt(), 0xFF1565C0.toInt(), 0xFF6A1B9A.toInt(),
            0xFF00695C.toInt(), 0xFFA04A00.toInt(), 0xFF5D4037.toInt(), 0xFF455A64.toInt(),
        )
        private const val NONE = 0xFF616161.toInt()

        /**
         * The letter is the first letter or digit of the category's first name, upper-cased; the
         * colour follows the id, so the same category always gets the same mark. Without a
         * category: no letter, grey.
         */
        fun of(category: Category?): Glyph {
            if (category == null) return Glyph("", NONE)
            val name = category.name.values.firstOrNull() ?: category.id
            val letter = (name.firstOrNull { it.isLetterOrDigit() } ?: category.id.first())
                .uppercase()
            // String.hashCode is fixed by the language, so the pick is stable across runs.
            return Glyph(letter, COLORS[Math.floorMod(category.id.hashCode(), COLORS.size)])
        }
    }
}
