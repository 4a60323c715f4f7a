/*
 * Sends the given reason to Core.error, prefixed with a fixed big-screen message.
 */
package eu.lanlevik.waiter

/** Reports why the big screen shows no picture. */
object ShowBigLogger : (String) -> Unit {
    override fun invoke(why: String) {
        Core.error("Большой экран: картинка не показывается — $why")
    }
}
