package eu.lanlevik.waiter

import kotlin.math.min

/**
 * Чистая логика без зависимостей от Android.
 */

/**
 * Задержка перед следующей попыткой коннекта по числу неудач [failures]
 * (1 = после первого обрыва). Ступеньки прижаты к последней — дальше пауза не растёт.
 * С [giveUpAfter] неудач — null (больше не пытаться); по умолчанию предела нет.
 */
fun backoffMs(failures: Int, steps: LongArray, giveUpAfter: Int = Int.MAX_VALUE): Long? {
    // Zero or negative failures mean no wait. This is checked before giveUpAfter.
    if (failures <= 0) return 0L
    if (failures >= giveUpAfter) return null
    if (steps.isEmpty()) return 0L
    // With steps [1000, 5000], failures 1 gives 1000, and 2 or 7 give 5000.
    return steps[min(failures, steps.size) - 1]
}

private val HEX = "0123456789abcdef".toCharArray()

fun ByteArray.toHex(): String {
    val out = StringBuilder(size * 2)
    for (b in this) {
        // The mask drops the sign, so -1 becomes "ff" instead of a negative index.
        val v = b.toInt() and 0xFF
        out.append(HEX[v ushr 4])
        out.append(HEX[v and 0x0F])
    }
    return out.toString()
}
