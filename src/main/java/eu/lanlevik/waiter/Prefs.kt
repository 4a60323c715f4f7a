/*
 * Keeps the venue's settings in one private SharedPreferences file, where each property reads and
 * writes its own key. Getters repair bad stored values on read. A blank server falls back to the
 * built-in address, an invalid PIN to PinGate.DEFAULT, the volume passes through
 * AnnounceVolume.normalize, and an unknown mic becomes "auto". Setters save with apply(), which
 * writes in the background, and the pin setter silently drops any PIN that PinGate.valid rejects.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.content.SharedPreferences

/**
 * Всё, что приложение помнит о заведении, — в одном месте.
 */
class Prefs(context: Context) {

    /**
     * Only the application context is kept, so this object does not hold on to the context it was
     * given.
     */
    private val p = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The setter trims the value before saving, so saving "  " stores "", and the getter then
     * returns the default address.
     */
    var server: String
        get() = p.getString(SERVER, null)?.trim()?.ifEmpty { null } ?: "https://waiter.vendor.example"
        set(v) { p.edit().putString(SERVER, v.trim()).apply() }

    /**
     * Адрес сервера в локальной сети; пустой — значит, не задан.
     */
    var lanServer: String?
        get() = p.getString(LAN_SERVER, null)?.trim()?.ifEmpty { null }
        set(v) { p.edit().putString(LAN_SERVER, v?.trim()).apply() }

    /**
     * Нормализованный адрес сервера; если нормализация дала пустую строку —
     * адрес по умолчанию.
     */
    val serverBase: String
        get() = ServerAddress.normalize(server).ifEmpty { "https://waiter.vendor.example" }

    /**
     * Reads as "" rather than null when the key is missing or blank.
     */
    var deviceCode: String
        get() = p.getString(DEVICE_CODE, null)?.trim().orEmpty()
        set(v) { p.edit().putString(DEVICE_CODE, v.trim()).apply() }

    /** Сохранённый PIN; негодный или отсутствующий заменяется на [PinGate.DEFAULT]. */
    var pin: String
        get() = p.getString(PIN, null)?.takeIf { PinGate.valid(it) } ?: PinGate.DEFAULT
        set(v) { if (PinGate.valid(v)) p.edit().putString(PIN, v).apply() }

    /** Громкость объявлений. */
    var announceVolume: Int
        get() = AnnounceVolume.normalize(p.getInt(ANNOUNCE_VOLUME, AnnounceVolume.DEFAULT_PERCENT))
        set(v) { p.edit().putInt(ANNOUNCE_VOLUME, AnnounceVolume.normalize(v)).apply() }

    /**
     * Выбранный микрофон; значение вне [MicChoice.ALL] считается "auto".
     */
    var mic: String
        get() = p.getString(MIC, null)?.let { if (it in MicChoice.ALL) it else null } ?: "auto"
        set(v) { p.edit().putString(MIC, if (v in MicChoice.ALL) v else "auto").apply() }

    /**
     * Reads as true until something writes it.
     */
    var autostart: Boolean
        get() = p.getBoolean(AUTOSTART, true)
        set(v) { p.edit().putBoolean(AUTOSTART, v).apply() }

    /**
     * Пользователь отказал в доступе к микрофону.
     */
    var micRefused: Boolean
        get() = p.getBoolean(MIC_REFUSED, false)
        set(v) { p.edit().putBoolean(MIC_REFUSED, v).apply() }

    /**
     * Ресторан закрыт оператором.
     */
    var closedByOperator: Boolean
        get() = p.getBoolean(CLOSED, false)
        set(v) { p.edit().putBoolean(CLOSED, v).apply() }

    /**
     * Reads as 0 when never written; setting it alone does not raise closedByOperator, so use
     * closeByOperator to write both.
     */
    var closedAt: Long
        get() = p.getLong(CLOSED_AT, 0)
        set(v) { p.edit().putLong(CLOSED_AT, v).apply() }

    /** Пишет момент и взводит флаг одной записью. */
    fun closeByOperator(at: Long) =
        p.edit().putBoolean(CLOSED, true).putLong(CLOSED_AT, at).apply()

    /**
     * Null when absent; assigning null removes the key, since SharedPreferences treats a null
     * string that way.
     */
    var openRequestDone: String?
        get() = p.getString(OPEN_REQUEST_DONE, null)
        set(v) { p.edit().putString(OPEN_REQUEST_DONE, v).apply() }

    /**
     * Reads as false until it is set.
     */
    var dinerbotFrontSeen: Boolean
        get() = p.getBoolean(FRONT_SEEN, false)
        set(v) { p.edit().putBoolean(FRONT_SEEN, v).apply() }

    companion object {
        const val FILE = "waiter"
        /**
         * These strings are the stored key names, so renaming one orphans the old value and the
         * property falls back to its default.
         */
        private const val SERVER = "server"
        private const val LAN_SERVER = "lan_server"
        private const val DEVICE_CODE = "device_code"
        private const val PIN = "pin"
        private const val ANNOUNCE_VOLUME = "announce_volume"
        private const val MIC = "mic"
        private const val MIC_REFUSED = "mic_refused"
        private const val AUTOSTART = "autostart"
        private const val FRONT_SEEN = "dinerbot_front_seen"
        private const val CLOSED = "closed_by_operator"
        private const val CLOSED_AT = "closed_at_elapsed"
        private const val OPEN_REQUEST_DONE = "open_request_done"
    }
}
