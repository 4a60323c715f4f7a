/*
 * Tracks whether transient audio focus is held and wraps the request and abandon calls, so
 * repeated take or release calls are no-ops and exceptions never escape.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.media.AudioManager

class TransientFocus(
    private val request: () -> Boolean,
    private val abandon: () -> Unit,
) {
    var held = false
        private set

    fun take() {
        if (held) return
        // A request that throws counts as not granted.
        held = runCatching { request() }.getOrDefault(false)
    }

    fun release() {
        if (!held) return
        // Cleared before abandon, so the state reads released even if abandon throws.
        held = false
        runCatching { abandon() }
    }

    companion object {
        fun of(ctx: Context): TransientFocus {
            // Without an AudioManager, every request returns false.
            val am = runCatching {
                ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            }.getOrNull()
            // Focus changes are ignored, so held stays true until release. The same instance must
            // reach abandonAudioFocus.
            val listener = AudioManager.OnAudioFocusChangeListener { }

            @Suppress("DEPRECATION")
            return TransientFocus(
                { am != null && am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED },
                { am?.abandonAudioFocus(listener) },
            )
        }
    }
}
