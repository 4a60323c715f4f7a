/*
 * Turns raise-failure flags into readable remarks and a single gap verdict. hold selects which
 * flags count. In hold mode the guard, hold and late-draw flags apply; otherwise the cover and
 * early-expiry flags apply.
 */
package eu.lanlevik.waiter

/**
 * Что пошло не так при подъёме окна.
 */
class RaiseFaults(
    private val hold: Boolean,
    private val coverFailed: Boolean = false,
    private val guardFailed: Boolean = false,     // защита касаний не открылась
    private val holdMissed: Boolean = false,      // удержание не включилось
    private val unready: Boolean = false,         // подъём не дождался готовности
    private val expiredEarly: Boolean = false,    // окно рисовалось слишком долго
    private val drewLate: Boolean = false,        // окно рисовалось дольше удержания
    private val guardTimedOut: Boolean = false,   // защита снята по времени
) {
    /**
     * Причины провала, каждая строкой в списке.
     */
    val remarks: List<String>
        get() = buildList {
            if (!hold && coverFailed) add("шторка не открылась")
            if (hold && guardFailed) add("защита касаний не открылась")
            if (hold && holdMissed) add("удержание не включилось")
            if (unready) add("подъём не дождался готовности")
            if (!hold && expiredEarly) add("окно рисовалось слишком долго")
            if (hold && drewLate) add("окно рисовалось дольше удержания")
            if (guardTimedOut) add("защита касаний снята по времени")
        }

    /** Есть провал, кроме снятия защиты по времени. */
    val gap: Boolean get() = unready ||
        (if (hold) guardFailed || holdMissed || drewLate
         else coverFailed || expiredEarly)
}
