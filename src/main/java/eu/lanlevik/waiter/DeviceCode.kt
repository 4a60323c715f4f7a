package eu.lanlevik.waiter

import android.text.InputFilter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Код робота: отправляется контроллеру в заголовке [HEADER], если адрес
 * сервера это допускает.
 */
object DeviceCode {
    const val HEADER = "X-Lanlevik-Device"

    @Volatile var prefs: Prefs? = null

    /** Допустимы печатные символы ASCII, кроме пробела. */
    fun allowed(c: Char): Boolean = c in '!'..'~'

    /** InputFilter, оставляющий в поле только допустимые символы; о выброшенных сообщает [onDropped]. */
    fun filter(onDropped: () -> Unit): InputFilter = InputFilter { source, start, end, _, _, _ ->
        var needed = false
        // Returning null leaves the typed text as is. A copy is built only when something must be
        // dropped.
        for (i in start until end) if (!allowed(source[i])) { needed = true; break }
        if (!needed) {
            null   // все символы допустимы, замена не нужна
        }
        else {
            val sb = StringBuilder()
            for (i in start until end) {
                val c = source[i]
                if (allowed(c)) sb.append(c)
            }
            // Called once per edit, not per dropped character.
            onDropped()
            sb
        }
    }

    /**
     * Состояние кода для строки в журнале.
     */
    fun logState(): String {
        val code = prefs?.deviceCode
        if (code.isNullOrEmpty()) return "не задан"
        // Uses the same rule as addTo, through refusalKey.
        return if (refusalKey(prefs?.serverBase.orEmpty()) == null)
            "задан, но на этот сервер не отправляется (только https или адрес в локальной сети)"
        else "задан"
    }

    /**
     * Добавляет заголовок с кодом, если код задан, состоит из допустимых
     * символов и [ServerAddress] разрешает отправлять его по адресу [conn].
     */
    fun addTo(conn: HttpURLConnection) {
        val p = prefs ?: return
        val code = p.deviceCode
        // A code with disallowed characters is not sent at all, rather than sent trimmed.
        if (code.isEmpty() || code.any { !allowed(it) }) return
        if (ServerAddress.mayCarryDeviceCode(conn.url, p.serverBase)) conn.setRequestProperty(HEADER, code)
    }

    /**
     * Ключ для [CodeRefusal]: адрес сервера и код через перевод строки;
     * `null`, если код не задан или на этот сервер не отправляется.
     */
    fun refusalKey(base: String): String? {
        val code = prefs?.deviceCode ?: return null
        if (code.isEmpty() || code.any { !allowed(it) }) return null
        val url = try {
            URL(base)
        } catch (_: Exception) {
            // An unparsable base gives no key, so nothing is ever blocked for it.
            return null
        }
        // The base is in the key, so a refusal on one server does not block another, and a new
        // code gets a new key.
        return if (ServerAddress.mayCarryDeviceCode(url, base)) "$base\n$code" else null
    }
}
