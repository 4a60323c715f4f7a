/*
 * Builds text views, rounded drawables and buttons whose sizes are given in units of a 1280×720
 * design canvas. unitFor picks the scale as the smaller of the width and height ratios, so the
 * whole canvas fits the screen. Example: 1024×768 gives min(0.8, 1.067) = 0.8. Every size then
 * passes through px or is multiplied by unit. Buttons are composed from these pieces: primary and
 * secondary build a pressable background of two round drawables and hand it to button, which
 * styles a single-line centred text.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * Фабрика текстов, поверхностей и кнопок, размеры которых задаются в единицах холста
 * [CANVAS_W]×[CANVAS_H] и умножаются на [unit].
 */
class Ui(val context: Context, val unit: Float, val palette: Palette) {

    /**
     * Delegates to the Float overload, so rounding is the same for both.
     */
    fun px(units: Int): Int = px(units.toFloat())

    fun text(
        size: Float, color: Int, face: Typeface = REGULAR,
        maxLines: Int = 0, gravity: Int = Gravity.START,
    ): TextView = TextView(context).apply {
        setTextColor(color)
        // Uses raw pixels derived from units, so the system font-size setting does not change the
        // layout.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * unit)
        typeface = face
        this.gravity = gravity
        // Removes extra top and bottom font padding, so text height tracks the unit size more
        // closely.
        includeFontPadding = false
        // A maxLines of 0 keeps the TextView default of no line limit and no ellipsis.
        if (maxLines > 0) {
            this.maxLines = maxLines
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /** Скруглённая поверхность с опциональной обводкой. */
    fun round(
        color: Int, radius: Float, strokeColor: Int = 0, strokeUnits: Float = 0f,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius * unit
        setColor(color)
        // The stroke is never thinner than one pixel. Example: 1.5 units at a scale of 0.5 gives
        // (0.75 + 0.5).toInt() = 1.
        if (strokeUnits > 0f) setStroke(px(strokeUnits).coerceAtLeast(1), strokeColor)
    }

    fun pressable(
        color: Int, pressed: Int, radius: Float, strokeColor: Int = 0, strokeUnits: Float = 0f,
    ): Drawable = StateListDrawable().apply {
        // Order matters: the first matching state wins and the empty set matches everything, so
        // the pressed state must be added first.
        addState(intArrayOf(android.R.attr.state_pressed), round(pressed, radius, strokeColor, strokeUnits))
        addState(intArrayOf(), round(color, radius, strokeColor, strokeUnits))
    }

    fun button(
        label: String, size: Float, color: Int, ground: Drawable,
        face: Typeface = BOLD,
    ): TextView = text(size, color, face, maxLines = 1, gravity = Gravity.CENTER).apply {
        text = label
        background = ground
        // Makes the view take touches, so the pressed state of its background shows.
        isClickable = true
    }

    /** Заполненная кнопка на акцентной заливке, с отдельным цветом на нажатии. */
    fun primary(label: String, size: Float = 24f, radius: Float = 18f): TextView = button(
        label, size, palette.onAccent,
        pressable(palette.accent, palette.accentPressed, radius),
    )

    /** Обведённая прозрачная кнопка, заливка появляется на нажатии. */
    fun secondary(label: String, size: Float = 22f, radius: Float = 18f): TextView =
        button(
            label, size, palette.text,
            pressable(Color.TRANSPARENT, palette.cardPressed, radius, palette.line, 1.5f),
            MEDIUM,
        )

    /**
     * Adding 0.5 and truncating rounds half up for non-negative sizes; 18 units at 0.8 gives 14.9,
     * which becomes 14.
     */
    fun px(units: Float): Int = (units * unit + 0.5f).toInt()

    companion object {
        const val CANVAS_W = 1280f
        const val CANVAS_H = 720f

        val REGULAR: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
        val LIGHT: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        val ITALIC: Typeface = Typeface.create("sans-serif", Typeface.ITALIC)

        // The smaller ratio wins; 1920×1080 gives 1.5 on both axes.
        fun unitFor(w: Int, h: Int): Float = minOf(w / CANVAS_W, h / CANVAS_H)

        /** Включает или выключает вид; выключенный становится полупрозрачным. */
        fun enable(v: View, on: Boolean) {
            v.isEnabled = on
            v.alpha = if (on) 1f else 0.38f
        }
    }
}
