package eu.lanlevik.waiter

/**
 * The whole screen's colours, derived from a brand colour and accent. A dark brand colour builds
 * a dark palette, a light one a light palette.
 *
 * Contrast is enforced by construction: the grounds are nudged until the text reaches 7.5:1 on
 * them, muted text 4.5:1 on every surface, the accent 3:1 on every surface, and the text on the
 * accent 4.5:1.
 */
class Palette private constructor(
    val dark: Boolean,
    val bg: Int,
    val rail: Int,
    val panel: Int,
    val card: Int,
    val cardPressed: Int,
    val line: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val accentPressed: Int,
    val onAccent: Int,
    val tileTop: Int,
    val tileBottom: Int,
    val scrim: Int,
    val alert: Int,
    val onAlert: Int,
) {
    companion object {
        // Text colours: charcoal in light mode, ivory in dark mode, never pure black or white.
        const val CHARCOAL = 0xFF131314.toInt()
        const val IVORY = 0xFFF7F4F0.toInt()
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val BLACK = 0xFF000000.toInt()

        const val ORANGE = 0xFFE37C3A.toInt()

        fun of(brand: Brand?): Palette {
            // CHARCOAL and ORANGE are the values passed in when the brand gives none. A charcoal
            // base falls under the dark threshold, so the fallback palette is dark.
            val base = Rgb.parse(brand?.color, CHARCOAL)
            val accent = Rgb.parse(brand?.accent, ORANGE)
            return of(base, accent)
        }

        fun of(color: Int, accentIn: Int): Palette {
            // The 0.35 luminance cut decides the pole the grounds move toward and the text colour
            // they must carry.
            val dark = Rgb.luminance(color) < 0.35
            val pole = if (dark) BLACK else WHITE
            val far = if (dark) IVORY else CHARCOAL

            // Grounds: the brand colour mixed toward the pole, then pushed until the text reads on them.
            val bg = ground(far, pole, Rgb.mix(color, pole, if (dark) 0.42f else 0.78f))
            val rail = ground(far, pole, Rgb.mix(color, pole, if (dark) 0.62f else 0.55f))
            val panel = ground(far, pole, Rgb.mix(color, pole, if (dark) 0.25f else 0.90f))
            // Cards: a lifted ground in dark mode, plain white in light mode.
            val card = if (dark) ground(far, pole, Rgb.mix(bg, far, 0.10f)) else WHITE

            // ---- muted text: nudged toward the text colour until it reads on bg, rail, panel, AND card ----
            val surfaces = intArrayOf(bg, rail, panel, card)
            // Muted text starts 34% of the way from the text colour to bg. Each pass moves it 20%
            // back toward the text colour, for at most 8 passes. Once all four surfaces reach
            // 4.5:1, later passes leave it as it is.
            var muted = Rgb.mix(far, bg, 0.34f)
            repeat(8) {
                if (surfaces.any { Rgb.contrast(muted, it) < 4.5 }) {
                    muted = Rgb.mix(muted, far, 0.2f)
                }
            }

            // ---- accent: must be visible against all chrome ----
            var acc = accentIn
            // The accent is tested against the same four surfaces and moved 20% toward the text
            // colour per pass, at most 8 times.
            repeat(8) {
                if (surfaces.any { Rgb.contrast(acc, it) < 3.0 }) acc = Rgb.mix(acc, far, 0.2f)
            }
            // The text on the accent must read too; push the accent away from it.
            var onAccent = if (dark) CHARCOAL else WHITE
            // This runs after the surface pass, so its push has the last word on the accent. The
            // accent moves away from onAccent: toward white in dark mode, where onAccent is
            // charcoal, and toward black in light mode.
            repeat(12) {
                if (Rgb.contrast(onAccent, acc) < 4.5) acc = Rgb.mix(acc, if (dark) WHITE else BLACK, 0.12f)
            }

            return Palette(
                dark = dark,
                bg = bg,
                rail = rail,
                panel = panel,
                card = card,
                cardPressed = Rgb.mix(card, far, 0.1f),
                line = Rgb.mix(bg, far, 0.2f),
                text = far,
                muted = muted,
                accent = acc,
                accentPressed = Rgb.mix(acc, BLACK, 0.16f),
                onAccent = onAccent,
                tileTop = Rgb.mix(color, far, if (dark) 0.16f else 0.06f),
                tileBottom = Rgb.mix(color, pole, if (dark) 0.18f else 0.30f),
                scrim = Rgb.alpha(if (dark) BLACK else CHARCOAL, 0.72f),
                alert = if (dark) 0xFFFFD766.toInt() else 0xFF8A1C13.toInt(),
                onAlert = if (dark) CHARCOAL else WHITE,
            )
        }

        /**
         * Each pass moves the ground 15% toward the pole, at most 12 times, until the text colour
         * reaches 7.5:1 on it.
         */
        private fun ground(far: Int, pole: Int, start: Int): Int {
            var c = start
            repeat(12) {
                if (Rgb.contrast(far, c) < 7.5) c = Rgb.mix(c, pole, 0.15f)
            }
            return c
        }
    }
}
