package eu.lanlevik.waiter

import java.security.MessageDigest

/**
 * PIN-замок смены.
 *
 * После [maxAttempts] неверных вводов подряд замок закрывается на [lockMs].
 */
class PinGate(
    private val maxAttempts: Int = 5,
    private val lockMs: Long = 60_000,
) {
    sealed class Result {
        object Ok : Result()
        data class Wrong(val attemptsLeft: Int) : Result()
        data class Locked(val remainingMs: Long) : Result()
    }

    private var wrong = 0
    private var lockedUntil = 0L

    /**
     * Сравниваем через [MessageDigest.isEqual], а не [String.equals] —
     * время сравнения не зависит от того, сколько цифр совпало.
     */
    fun check(input: String, stored: String, now: Long): Result {
        // While locked, the input is not checked and the counter does not change; the result
        // reports the time left until unlock.
        if (now < lockedUntil) return Result.Locked(lockedUntil - now)

        // Сохранённый PIN негоден — сверяем с PIN по умолчанию.
        val pin = if (valid(stored)) stored else DEFAULT
        if (valid(input) && MessageDigest.isEqual(input.toByteArray(), pin.toByteArray())) {
            wrong = 0
            return Result.Ok
        }

        wrong += 1
        if (wrong >= maxAttempts) {
            // Resetting here gives a full maxAttempts once the lock expires. With the defaults,
            // the fifth wrong entry returns Locked, not Wrong(0).
            wrong = 0
            lockedUntil = now + lockMs
            return Result.Locked(lockMs)
        }
        return Result.Wrong(maxAttempts - wrong)
    }

    companion object {
        const val LENGTH = 4
        const val DEFAULT = "0000"
        private val FORMAT = Regex("^[0-9]{$LENGTH}$")

        fun valid(pin: String?): Boolean = pin != null && FORMAT.matches(pin)
    }
}
