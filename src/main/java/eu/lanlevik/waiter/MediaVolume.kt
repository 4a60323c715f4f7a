package eu.lanlevik.waiter

import android.content.Context
import android.media.AudioManager

/** Чтение и установка громкости медиа-потока. */
object MediaVolume {
    private const val STREAM = AudioManager.STREAM_MUSIC

    /**
     * A failure or a non-AudioManager service gives null.
     */
    private fun audio(): AudioManager? =
        runCatching { Core.app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }.getOrNull()

    /** Текущая и максимальная громкость медиа, или null — если поток не читается. */
    fun read(): Pair<Int, Int>? = runCatching {
        val a = audio() ?: return null
        a.getStreamVolume(STREAM) to a.getStreamMaxVolume(STREAM)
    }.getOrNull()

    /**
     * Выставить медиа на [percent] % максимума и записать результат в лог.
     *
     * @param why метка в строке лога — по какому поводу вызвано.
     * @param logAlways писать в лог, даже если громкость и так была нужной.
     * @return громкость, прочитанная после установки, или null, если поток не читается.
     */
    fun apply(why: String, percent: Int = Core.prefs.announceVolume, logAlways: Boolean = true): Int? {
        val a = audio() ?: return null
        // These are assigned inside try, so a read failure logs and returns before any set is
        // attempted.
        val max: Int
        val before: Int
        try {
            max = a.getStreamMaxVolume(STREAM)
            before = a.getStreamVolume(STREAM)
        } catch (e: Throwable) {
            Core.log("Звук ($why): громкость медиа не читается — ${e.javaClass.simpleName}: ${e.message}")
            return null
        }
        val want = AnnounceVolume.level(percent, max)
        // Volume is set only if it differs. Flag 0 asks for no volume UI. A failure becomes the
        // refusal text and is logged instead of thrown.
        val refusal: String? = if (before != want) try {
            a.setStreamVolume(STREAM, want, 0)
            null
        } catch (e: SecurityException) {
            "Android не разрешил (${e.message})"
        } catch (e: Throwable) {
            "${e.javaClass.simpleName}: ${e.message}"
        } else null
        // Перечитываем: Android мог оставить другое значение, чем просили.
        val after = runCatching { a.getStreamVolume(STREAM) }.getOrDefault(before)
        // The log is skipped only when logAlways is false and the volume was already right and
        // stayed right.
        if (logAlways || before != want || after != want) {
            val outcome = when {
                refusal != null -> " — не установлена: $refusal"
                // Android kept a different value without throwing.
                after != want -> " — Android оставил $after/$max вместо $want/$max"
                else -> ""
            }
            Core.log(
                "Звук ($why): медиа было $before/$max → $after/$max (объявления " +
                    "${AnnounceVolume.normalize(percent)} %)$outcome"
            )
        }
        // The reread value is returned. It can differ from want, and if the reread fails it equals
        // before.
        return after
    }

    /** Записать в лог текущую громкость медиа; ноль помечается как выключенный звук. */
    fun logLevel() {
        val (cur, max) = read() ?: run {
            Core.logRepeating("Звук: громкость медиа не читается")
            return
        }
        Core.logRepeating(
            "Звук: медиа сейчас $cur/$max${if (cur == 0) " — выключено (ползунок Music в DINERBOT?)" else ""}; " +
                "объявления ${Core.prefs.announceVolume} %"
        )
    }
}
