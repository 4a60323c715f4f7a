/*
 * Draws a round microphone button whose surround shows what it is doing: a voice-driven halo while
 * listening, a spinning arc while thinking, a breathing halo while speaking, and a fixed halo when
 * idle. Setting mode or level requests a redraw. onSizeChanged derives all geometry from the
 * smaller side of the view, and onDraw reads it, so sizing must happen before drawing. Every
 * non-idle frame schedules the next one, which keeps the animation running.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min

/**
 * Большая круглая кнопка-микрофон.
 *
 * Рисует сама; цвета берёт из [Palette]. Анимация — через [postInvalidateOnAnimation]:
 * уровень сглаживается к последнему пришедшему на каждом кадре.
 */
class MicButton(context: Context, private val palette: Palette) : View(context) {

    /** То, что сейчас делает кнопка. */
    enum class Mode { IDLE, LISTENING, THINKING, SPEAKING }

    /**
     * Setting the same mode again is ignored. Any mode other than LISTENING zeroes level, so
     * returning to listening starts from silence.
     */
    var mode: Mode = Mode.IDLE
        set(v) {
            if (field == v) return
            field = v
            if (v != Mode.LISTENING) level = 0
            invalidate()
        }

    /** Уровень голоса 0..100. Перерисовка только в слушании; но запомнить можно всегда. */
    var level: Int = 0
        set(v) {
            // Out-of-range input is clamped, so 150 is stored as 100 and -5 as 0.
            field = v.coerceIn(0, 100)
            if (mode == Mode.LISTENING) invalidate()
        }

    private val core = Paint(Paint.ANTI_ALIAS_FLAG)
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG)

    private var cx = 0f
    private var cy = 0f
    private var outer = 0f
    private var inner = 0f

    private val body = RectF()
    private val holder = RectF()
    private val square = RectF()
    private val orbit = RectF()

    /** Сглаженный уровень для отрисовки. */
    private var shownLevel = 0f

    init {
        // Only the core colour changes later, on press; the other paints keep these palette
        // colours.
        core.color = palette.accent
        halo.color = Rgb.alpha(palette.accent, 0.28f)
        ring.color = palette.accent
        ring.style = Paint.Style.STROKE
        ring.strokeCap = Paint.Cap.ROUND
        fill.color = palette.onAccent
        line.color = palette.onAccent
        line.style = Paint.Style.STROKE
        line.strokeCap = Paint.Cap.ROUND
        isClickable = true
    }

    /**
     * For a 200×300 view, outer is 100 and inner is 72, so every radius below scales with the
     * view.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cx = w / 2f
        cy = h / 2f
        outer = min(w, h) / 2f
        inner = outer * 0.72f

        // Рисунок микрофона в единицах от радиуса заливки — чтобы держался при любом размере.
        val bw = inner * 0.17f
        body.set(cx - bw, cy - inner * 0.46f, cx + bw, cy + inner * 0.08f)
        val hw = inner * 0.31f
        holder.set(cx - hw, cy - inner * 0.34f, cx + hw, cy + inner * 0.26f)

        val sq = inner * 0.26f
        square.set(cx - sq, cy - sq, cx + sq, cy + sq)

        val orbitR = outer * 0.92f
        orbit.set(cx - orbitR, cy - orbitR, cx + orbitR, cy + orbitR)

        line.strokeWidth = inner * 0.075f
        ring.strokeWidth = outer * 0.07f
    }

    // Подсветка нажатия.
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        core.color = if (isPressed) palette.accentPressed else palette.accent
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val t = drawingTime

        when (mode) {
            Mode.LISTENING -> {
                // Голос раздувает ореол наружу из круга.
                val target = level / 100f
                // Each frame closes a quarter of the gap to the target. Going from 0 toward 1, it
                // reaches 0.25, then 0.4375, then 0.578. With outer 100 and inner 72, the halo
                // grows from 77.6 to 100.
                shownLevel += (target - shownLevel) * 0.25f
                val r = inner + (outer - inner) * (0.2f + 0.8f * shownLevel)
                c.drawCircle(cx, cy, r, halo)
            }

            Mode.THINKING -> {
                // Дуга вращается: оборот за 1,2 с.
                val sweep = (t % 1200L) * 360f / 1200f
                c.drawArc(orbit, sweep, 100f, false, ring)
            }

            Mode.SPEAKING -> {
                // k rises from 0 to 1 and falls back over 1.6 s, so the halo swings between 25%
                // and 80% of the gap.
                val k = 0.5f - 0.5f * cos(2.0 * PI * ((t % 1600L) / 1600.0)).toFloat()
                val r = inner + (outer - inner) * (0.25f + 0.55f * k)
                c.drawCircle(cx, cy, r, halo)
            }

            Mode.IDLE -> {
                val r = inner + (outer - inner) * 0.34f
                c.drawCircle(cx, cy, r, halo)
            }
        }

        // The core is drawn after the halo and covers its centre, so only a band outside inner
        // stays visible.
        c.drawCircle(cx, cy, inner, core)

        // Во время речи — квадрат вместо микрофона.
        if (mode == Mode.SPEAKING) {
            val rr = inner * 0.07f
            c.drawRoundRect(square, rr, rr, fill)
        } else {
            val bw = inner * 0.17f
            c.drawRoundRect(body, bw, bw, fill)
            c.drawArc(holder, 0f, 180f, false, line)
            c.drawLine(cx, cy + inner * 0.26f, cx, cy + inner * 0.44f, line)
            val stand = inner * 0.15f
            c.drawLine(cx - stand, cy + inner * 0.44f, cx + stand, cy + inner * 0.44f, line)
        }

        // An idle button is static and repaints only when a setter, a resize or a press calls
        // invalidate.
        if (mode != Mode.IDLE) postInvalidateOnAnimation()
    }
}
