package eu.lanlevik.waiter

/**
 * Расписание подъёма окон по кадрам.
 *
 * Вызывающий сообщает о готовности, рисунках и касаниях, а на каждом кадре получает
 * [Step]: какую группу готовить, какую показывать и какие прикрытия снимать.
 */
class RaiseTimeline(
    private val startedAt: Long,
    waitFor: Collection<Int>,
    covers: Collection<Int>,
    /** Сколько кадров выждать после подготовки группы, прежде чем её показать; 0 — без выдержки. */
    private val settleFrames: Int = SETTLE_FRAMES,
    /** Окна по группам показа; группы показываются по очереди. */
    private val stages: List<Set<Int>> = listOf(setOf(0, 1)),
    /** Сколько поднятое окно может ждать первого рисунка; 0 — не ждать. */
    private val holdMs: Long = 0L,
    /** Не снимать прикрытие 0, пока окно 0 не начнёт принимать касания. */
    guard: Boolean = false
) {

    private val waiting = HashSet(waitFor)
    private val up = HashSet(covers)
    /**
     * The guard applies only when cover 0 is actually among the covers.
     */
    private val guarded = guard && 0 in covers

    /** Когда прикрытие 0 стало принимать касания. */
    private var guardFrom = -1L

    /** Когда окно 0 стало принимать касания. */
    private var windowFrom = -1L

    /** Поднятые окна и сколько кадров прошло с первого рисунка каждого. */
    private val raised = HashSet<Int>()
    private val drawnFrames = HashMap<Int, Int>()

    /** Когда поднято каждое окно и какие не нарисовались за срок держания. */
    private var lastNow = startedAt
    private val swapTimes = HashMap<Int, Long>()
    private val lateOn = HashSet<Int>()

    /** Прикрытие снято по сроку, когда поднятое под ним окно ещё ни разу не нарисовалось. */
    var expiredEarly = false
        private set

    /** Прикрытие 0 снято по своему сроку, а не после передачи касаний. */
    var guardTimedOut = false
        private set

    /** Первая группа подготовлена без готовности — по пределу ожидания. */
    var swappedUnready = false
        private set

    private var pendingSwap = false
    private var prepared = false
    /** Когда группа подготовлена — от этого отсчитывается [SETTLE_MIN_MS]. */
    private var preparedAt = 0L
    private var settled = 0
    private var stage = 0
    private var stageFrames = 0
    private var waitedFrames = 0

    val isSwapped: Boolean get() = stage >= stages.size

    /** Хоть одна группа уже показана. */
    val anySwapped: Boolean get() = stageDone.isNotEmpty()

    private val stageDone = HashSet<Int>()

    /** Все поднятые окна нарисовались или уже признаны опоздавшими. */
    private val holdOver: Boolean
        get() = holdMs <= 0L || raised.all { it in drawnFrames || it in lateOn }

    val done: Boolean
        get() = isSwapped && !pendingSwap && up.isEmpty() && holdOver

    /** Какое-то окно не нарисовалось за срок держания. */
    val drewLate: Boolean get() = lateOn.isNotEmpty()

    /** Этот ключ больше не ждём. */
    fun ready(key: Int) { waiting.remove(key) }

    /** Прикрытие дисплея нарисовалось. */
    fun coverDrawn(display: Int) { ready(display) }

    /** Держание для дисплея применено. */
    fun holdApplied(display: Int) { ready(holdKey(display)) }

    /** Первый рисунок поднятого окна: с него начинается счёт кадров. */
    fun windowDrawn(display: Int) {
        if (display in raised && drawnFrames[display] == null) drawnFrames[display] = 0
    }

    /** Группа показана: переходим к следующей. */
    fun swapped(back: Set<Int>) {
        // Calls after the last group is shown are ignored, so stage never passes stages.size.
        if (isSwapped) return
        markRaised(back)
        stageDone.addAll(stages[stage])
        stage++
        pendingSwap = false
        prepared = false
        settled = 0
        stageFrames = 0
    }

    fun swappedAll(back: Set<Int>) {
        markRaised(back)
        stageDone.addAll(stages.flatten())
        stage = stages.size
        pendingSwap = false
        prepared = false
    }

    private fun markRaised(back: Set<Int>) {
        raised.addAll(back)
        back.forEach { swapTimes[it] = lastNow }
    }

    /** Аварийное завершение: возвращает прикрытия, которые осталось снять. */
    fun abort(): Set<Int> {
        stage = stages.size
        pendingSwap = false
        // The copy is taken before clearing, so the caller still gets the covers to remove.
        return HashSet(up).also { up.clear() }
    }

    private fun shown(d: Int, pictureWaiting: (Int) -> Boolean): Boolean =
        d !in raised || (drawnFrames[d] ?: -1) >= LINGER_FRAMES && !pictureWaiting(d)

    /** Касания уже перешли к окну 0, если оно поднято. */
    private fun touchesHandedOver(now: Long): Boolean =
        0 !in raised || windowFrom >= 0 && now >= windowFrom

    /**
     * @param pictureWaiting по окну — ждёт ли оно ещё своей картинки.
     */
    fun onFrame(now: Long, pictureWaiting: (Int) -> Boolean = { false }): Step {
        lastNow = now
        val expired = now - startedAt >= COVER_MAX_MS
        // Frame counts advance before any check. A window first drawn on the previous frame
        // already counts 1 here, so it is shown no sooner than LINGER_FRAMES frames later.
        for (d in drawnFrames.keys.toList()) drawnFrames[d] = drawnFrames.getValue(d) + 1
        // Окна, не нарисовавшиеся к концу срока держания, считаются опоздавшими.
        if (holdMs > 0L) for (d in raised)
            // A window without a swap time counts zero elapsed, so it never becomes late. The
            // margin makes it late earlier: with holdMs 1000 it is late after 850 ms.
            if (d !in drawnFrames && d !in lateOn &&
                now - (swapTimes[d] ?: now) >= holdMs - HOLD_MARGIN_MS) lateOn.add(d)

        var prepare = emptySet<Int>()
        var swap = emptySet<Int>()
        if (!isSwapped && !pendingSwap) {
            // Only the first group gives up on expiry. Later groups are pushed through by the
            // expired checks below instead.
            if (stage == 0 && expired) return Step(giveUp = true)
            val group = stages[stage]
            if (!prepared) {
                val go = if (stage == 0) {
                    // Первая группа ждёт готовности всех ключей, но не дольше WAIT_MAX_FRAMES.
                    waitedFrames++
                    val calm = waiting.isEmpty() && (!guarded ||
                        guardFrom >= 0 && now >= guardFrom - SETTLE_MIN_MS)
                    // A forced start also sets swappedUnready, which opens the guard below without
                    // waiting for guardFrom.
                    val forced = !calm && waitedFrames >= WAIT_MAX_FRAMES
                    if (forced) swappedUnready = true
                    calm || forced
                } else {
                    // Следующая группа ждёт, пока покажется предыдущая.
                    stageFrames++
                    stages[stage - 1].all { shown(it, pictureWaiting) } ||
                        stageFrames >= WAIT_MAX_FRAMES || expired
                }
                if (go) {
                    prepared = true; settled = 0; preparedAt = now; prepare = group
                }
            } else settled++
            val steady = settleFrames == 0 ||
                settled >= settleFrames && now - preparedAt >= SETTLE_MIN_MS
            val guardOpen = stage > 0 || !guarded || swappedUnready ||
                guardFrom >= 0 && now >= guardFrom
            if (prepared && guardOpen && (steady || stage > 0 && expired)) {
                // While pendingSwap is set, nothing new is prepared or swapped until swapped() or
                // swappedAll() clears it.
                pendingSwap = true
                swap = group
            }
        }

        // Прикрытие снимается, когда окно под ним показалось, или по сроку.
        val remove = HashSet<Int>()
        for (d in up) {
            val isGuard = d == 0 && guarded
            // A cover is handed over only after its group was shown and the window beneath it
            // either was never raised or has been drawn for LINGER_FRAMES frames.
            val handed = d in stageDone && shown(d, pictureWaiting) &&
                (!isGuard || touchesHandedOver(now))
            // The guarded cover 0 has its own longer limit, 6000 ms against 2000 ms for the
            // others.
            val timedOut = if (isGuard) now - startedAt >= GUARD_MAX_MS else expired
            if (!handed && !timedOut) continue
            // The two flags are exclusive: a window that never drew sets expiredEarly, not
            // guardTimedOut.
            if (!handed && d in raised && d !in drawnFrames) expiredEarly = true
            else if (!handed && isGuard && d in raised) guardTimedOut = true
            remove.add(d)
        }
        up.removeAll(remove)
        return Step(prepare, swap, remove)
    }

    fun guardTouchable(at: Long) {
        // Only the first report is kept; later calls do not move guardFrom.
        if (guardFrom < 0L) guardFrom = at
    }

    fun windowTouchable(at: Long) {
        if (windowFrom < 0L) windowFrom = at
    }

    class Step(
        val prepare: Set<Int> = emptySet(),
        val swap: Set<Int> = emptySet(),
        val remove: Set<Int> = emptySet(),
        val giveUp: Boolean = false
    )

    companion object {
        /** Срок прикрытий, кроме прикрытия 0 под охраной. */
        const val COVER_MAX_MS = 2000L
        /** Срок прикрытия 0 под охраной. */
        const val GUARD_MAX_MS = 6000L
        const val HOLD_MARGIN_MS = 150L
        /** Сколько кадров окно должно продержаться нарисованным, чтобы считаться показанным. */
        const val LINGER_FRAMES = 3
        const val SETTLE_FRAMES = 3
        const val SETTLE_MIN_MS = 120L
        const val WAIT_MAX_FRAMES = 40

        /** Ключ ожидания держания для дисплея. */
        fun holdKey(display: Int): Int = display + 10
    }
}
