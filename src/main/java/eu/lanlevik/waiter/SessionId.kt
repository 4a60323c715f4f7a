/*
 * Generates session identifiers from SecureRandom: ten random bytes become twenty lowercase hex
 * characters, high nibble first, and valid checks a string against a pattern.
 */
package eu.lanlevik.waiter

import java.security.SecureRandom

/**
 * Идентификаторы сессий.
 */
object SessionId {
    private val PATTERN = Regex("")
    private val random = SecureRandom()
    private const val HEX = "0123456789abcdef"

    /** Случайный идентификатор сессии (20 hex-символов). */
    fun generate(): String {
        val bytes = ByteArray(10)
        random.nextBytes(bytes)
        val sb = StringBuilder(20)
        for (b in bytes) {
            // Masking with 0xFF stops negative bytes sign-extending: byte -89 (0xA7) gives index
            // 10 ('a'), then 7, appending "a7".
            sb.append(HEX[(b.toInt() and 0xFF) ushr 4])
            sb.append(HEX[b.toInt() and 0x0F])
        }
        return sb.toString()
    }

    /** Проверка идентификатора сессии по шаблону. */
    fun valid(id: String): Boolean = PATTERN.matches(id)
}
