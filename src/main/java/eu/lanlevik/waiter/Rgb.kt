package eu.lanlevik.waiter

/** RGB int ↔ hex and the small color toolkit the theme engine needs. Colors
 *  are packed as 0xAARRGGBB. */
object Rgb {

    fun parse(hex: String?, fallback: Int): Int {
        // Only "#RRGGBB" is accepted; "#FFF" or "#80FF8000" fall back. "#FF8000" becomes
        // 0xFFFF8000.
        if (hex == null || hex.length != 7 || hex[0] != '#') return fallback
        return try {
            (0xFF000000).toInt() or hex.substring(1).toInt(16)
        } catch (e: NumberFormatException) {
            fallback
        }
    }

    private fun mixCh(a: Int, b: Int, t: Float, shift: Int): Int {
        val ca = (a shr shift) and 0xff
        val cb = (b shr shift) and 0xff
        // Adding 0.5 rounds to nearest. A t outside 0..1 extrapolates, and the result is clamped
        // to a valid byte.
        return (ca + (cb - ca) * t + 0.5f).toInt().coerceIn(0, 255)
    }

    /** Linear mix of two colors, result opaque. t=0 → a, t=1 → b. */
    fun mix(a: Int, b: Int, t: Float): Int =
        (0xff shl 24) or
            (mixCh(a, b, t, 16) shl 16) or
            (mixCh(a, b, t, 8) shl 8) or
            mixCh(a, b, t, 0)

    /** Force the alpha byte of a color (0f..1f) over its own RGB. */
    fun alpha(color: Int, a: Float): Int =
        (color and 0x00ffffff) or (((a * 255 + 0.5f).toInt().coerceIn(0, 255)) shl 24)

    private fun luminanceLin(c: Int): Double {
        val v = c / 255.0
        return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
    }

    /** WCAG relative luminance, 0 (black) .. 1 (white). */
    fun luminance(color: Int): Double =
        0.2126 * luminanceLin((color shr 16) and 0xff) +
            0.7152 * luminanceLin((color shr 8) and 0xff) +
            0.0722 * luminanceLin(color and 0xff)

    /** Contrast ratio between two colors, 1..21. */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = maxOf(la, lb)
        val lo = minOf(la, lb)
        // The +0.05 keeps the ratio finite for black. White on black gives 1.05/0.05 = 21.
        return (hi + 0.05) / (lo + 0.05)
    }
}
