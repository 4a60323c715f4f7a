package eu.lanlevik.waiter

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import kotlin.math.min

/**
 * Плитка-заглушка блюда: градиент палитры сверху вниз и круг [Glyph] с буквой в центре.
 */
class GlyphTile(context: Context, private val palette: Palette, private val glyph: Glyph) : View(context) {

    private val ground = Paint()
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = glyph.color }
    private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Ui.BOLD
        textAlign = Paint.Align.CENTER
        // Whichever text colour reads better on the disc.
        color = if (Rgb.contrast(Palette.IVORY, glyph.color) >= Rgb.contrast(Palette.CHARCOAL, glyph.color))
            Palette.IVORY else Palette.CHARCOAL
    }

    private var radius = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        ground.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), palette.tileTop, palette.tileBottom, Shader.TileMode.CLAMP)
        // The disc takes a bit over half the shorter side; the letter is sized from it.
        radius = min(w, h) * 0.28f
        letter.textSize = radius * 1.1f
    }

    override fun onDraw(c: Canvas) {
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), ground)
        val cx = width / 2f
        val cy = height / 2f
        c.drawCircle(cx, cy, radius, disc)
        // The baseline sits so the letter's box is centred on the disc.
        val base = cy - (letter.descent() + letter.ascent()) / 2f
        c.drawText(glyph.letter, cx, base, letter)
    }
}
