/*
 * A full-window overlay that paints an optional background color and poster and consumes every
 * touch, with an option to forward each gesture to a callback. It starts visible, or hidden until
 * reveal(). conceal() strips it for good, and after that reveal() does nothing. dispatchTouchEvent
 * decides at ACTION_DOWN whether the whole gesture is forwarded, counts gestures, and posts
 * onGestureEnd to the main looper when the gesture ends. cancelGesture closes a gesture that never
 * got its end event.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Штора поверх окна: фон, постер и перехват касаний.
 */
class RaiseCover(
    c: Context,
    private val color: Int?,
    poster: Pair<Bitmap, ImageView.ScaleType>?,
    hidden: Boolean = false,
) : DrawnFrame(c) {

    private val ui = Handler(Looper.getMainLooper())

    /** Идёт жест: от ACTION_DOWN до ACTION_UP или ACTION_CANCEL. */
    var gestureOpen = false
        private set

    /** Сколько касаний пришло сюда. */
    var touches = 0
        private set

    private var picture: ImageView? = null

    init {
        if (poster != null) {
            val view = ImageView(c)
            view.scaleType = poster.second
            view.setImageBitmap(poster.first)
            addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            picture = view
        }
        //  Скрытая штора держит постер невидимым до reveal().
        if (hidden) { picture?.visibility = android.view.View.INVISIBLE } else reveal()
        // Clears the skip-draw flag so the frame's own drawing still runs after conceal() removes
        // the background.
        setWillNotDraw(false)
    }

    /** Показать фон и постер, если штора ещё не снята. */
    fun reveal() {
        if (concealed) return
        color?.let { setBackgroundColor(it) }
        picture?.visibility = android.view.View.VISIBLE
    }

    /** Снять штору насовсем: убрать фон и постер. */
    fun conceal() {
        if (concealed) return
        concealed = true
        setBackground(null)
        removeAllViews()
        picture = null
        invalidate()
    }

    private var concealed = false

    /** Куда пересылать касания. Решается один раз в начале каждого жеста. */
    var forward: ((MotionEvent) -> Unit)? = null

    /** Вызывается в главном потоке после конца жеста. */
    var onGestureEnd: (() -> Unit)? = null

    private var forwarding = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // True only for ACTION_DOWN, which is where a new gesture is counted and opened.
        val down = event.actionMasked == MotionEvent.ACTION_DOWN
        if (down) {
            touches++
            gestureOpen = true
            //  Ввод решается раз на всё движение.
            forwarding = forward != null
        }
        // forwarding is fixed at ACTION_DOWN, so setting forward in the middle of a gesture takes
        // effect only from the next gesture.
        if (forwarding) send(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                gestureOpen = false
                forwarding = false
                // Posting defers the callback until after this dispatch has returned.
                onGestureEnd?.let { ui.post(it) }
            }
        }
        // Always returning true consumes every event, so views underneath never receive touches.
        return true
    }

    /**
     * Закрыть жест, который так и не дошёл до конца. Если касания
     * пересылались, туда уходит ACTION_CANCEL.
     */
    fun cancelGesture() {
        if (!gestureOpen) return
        gestureOpen = false
        if (forwarding) {
            val now = SystemClock.uptimeMillis()
            // A synthetic cancel at (0,0) with no meta state. send() forwards a copy of it, and
            // this original is recycled afterwards.
            val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
            send(event)
            event.recycle()
        }
        forwarding = false
    }

    private fun send(event: MotionEvent) {
        val forward = forward ?: return
        //  Копия, а не само событие: оригинал принадлежит Android.
        val copy = MotionEvent.obtain(event)
        // Exceptions from the callback are swallowed, so the copy is still recycled and dispatch
        // continues.
        runCatching { forward(copy) }
        copy.recycle()
    }
}
