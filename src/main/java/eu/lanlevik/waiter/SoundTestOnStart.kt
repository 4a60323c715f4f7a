/*
 * Does nothing when invoked; it takes no argument.
 */
package eu.lanlevik.waiter

object SoundTestOnStart : () -> Unit {
    override fun invoke() {
    }
}
