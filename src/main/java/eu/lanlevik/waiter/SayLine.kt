package eu.lanlevik.waiter

/**
 * Speaking one line: the pre-rendered audio when a url is given, else the
 * tablet's own TTS, and finally the screen itself.
 *
 * [play] and [speak] report through their callback whether the line was
 * heard; [speak] returns false when it cannot run at all. [textOnly] must
 * invoke its continuation. [live] guards every continuation so a line never
 * touches a dead session.
 */
object SayLine {

    fun say(
        url: String?,
        live: () -> Boolean,
        play: (String, (Boolean) -> Unit) -> Unit,
        speak: ((Boolean) -> Unit) -> Boolean,
        textOnly: (() -> Unit) -> Unit,
        done: () -> Unit,
    ) {
        fun finish() { if (live()) done() }

        fun sayOwnVoice() {
            // When speak cannot start at all, the line goes straight to the text fallback.
            if (!speak { played -> if (live()) if (played) done() else sayShown(textOnly, ::finish) }) {
                sayShown(textOnly, ::finish)
            }
        }

        if (url != null) {
            // Failed playback falls back to the tablet voice first, and only then to text.
            play(url) { ok -> if (live()) if (ok) done() else sayOwnVoice() }
        } else {
            sayOwnVoice()
        }
    }

    /**
     * The continuation is finish, so done runs only while the session is still live.
     */
    private fun sayShown(textOnly: (() -> Unit) -> Unit, finish: () -> Unit) =
        textOnly(finish)
}
