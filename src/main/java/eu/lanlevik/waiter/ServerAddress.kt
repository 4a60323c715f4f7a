package eu.lanlevik.waiter

import java.net.URL
import java.util.Locale

/**
 * Адрес сервера: приведение введённого адреса к URL и проверки происхождения.
 * Голый адрес в LAN получает `http://` и порт [DEFAULT_PORT], вне LAN — `https://`.
 * Напечатанное `name:8765/...` не трогаем.
 */
object ServerAddress {

    /** URL облака. */
    const val CLOUD_URL = "https://service.example"
    const val DEFAULT_PORT = 8765

    /**
     * Приводит введённый адрес к URL: схема http/https — в нижнем регистре,
     * голому адресу схема дописывается (в LAN — ещё и порт по умолчанию).
     */
    fun normalize(input: String): String {
        val trimmed = input.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        val schemeEnd = trimmed.indexOf("://")
        if (schemeEnd > 0 &&
            trimmed.substring(0, schemeEnd).lowercase(Locale.US) in listOf("http", "https")
        ) {
            return trimmed.substring(0, schemeEnd).lowercase(Locale.US) + trimmed.substring(schemeEnd)
        }
        val host = trimmed.substringBefore('/')
        val rest = trimmed.substring(host.length)
        return when {
            host.contains(':') -> "http://$trimmed"
            isLanHost(host) -> "http://$host:$DEFAULT_PORT$rest"
            else -> "https://$host$rest"
        }
    }

    /** Адрес в локальной сети: пустой, localhost, *.local, имя без точек или адрес из цифр и точек. */
    fun isLanHost(host: String): Boolean {
        val h = host.trim().lowercase(Locale.US)
        return h.isEmpty() || h == "localhost" || h.endsWith(".local") ||
            (!h.contains('.') || h.all { it.isDigit() || it == '.' })
    }

    /**
     * Адрес облака [CLOUD_URL]: точный адрес (с любым портом) и его пути.
     */
    fun isCloud(input: String): Boolean {
        val u = normalize(input).lowercase(Locale.US)
        return u == CLOUD_URL || u.startsWith("$CLOUD_URL/") || u.startsWith("$CLOUD_URL:")
    }

    /**
     * Приватный адрес (localhost, *.local, RFC 1918, link-local, loopback).
     */
    fun isPrivateHost(host: String): Boolean {
        val h = host.trim().lowercase(Locale.US).removePrefix("[").removeSuffix("]")
        if (h == "localhost" || h.endsWith(".local") && h.length > 6 || h == "::1") return true
        val parts = h.split('.')
        if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || it.any { c -> c !in '0'..'9' } }) {
            return false
        }
        val (a, b) = parts.map { it.toInt() }.apply { if (any { it > 255 }) return false }
        return a == 10 || a == 127 || a == 172 && b in 16..31 || a == 192 && b == 168 || a == 169 && b == 254
    }

    /** Один и тот же сервер: совпали схема, хост и порт (с портами по умолчанию). */
    fun sameOrigin(a: String, b: String): Boolean = runCatching {
        val x = URL(normalize(a))
        val y = URL(normalize(b))
        x.protocol.equals(y.protocol, ignoreCase = true) &&
            x.host.equals(y.host, ignoreCase = true) &&
            port(x) == port(y)
    }.getOrDefault(false)

    /**
     * Можно ли отправлять код устройства на [url]: тот же сервер, что [base],
     * и https либо http на приватном адресе.
     */
    fun mayCarryDeviceCode(url: URL, base: String): Boolean = runCatching {
        val b = URL(base)
        url.protocol.equals(b.protocol, ignoreCase = true) &&
            url.host.equals(b.host, ignoreCase = true) &&
            port(url) == port(b) &&
            (url.protocol.lowercase(Locale.US) == "https" ||
                url.protocol.lowercase(Locale.US) == "http" && isPrivateHost(url.host))
    }.getOrDefault(false)

    private fun port(u: URL): Int = if (u.port != -1) u.port else u.defaultPort
}
