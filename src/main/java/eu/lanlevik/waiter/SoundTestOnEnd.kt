/*
 * Does nothing when invoked; it takes no argument.
 */
package eu.lanlevik.waiter

object SoundTestOnEnd : () -> Unit {
    override fun invoke() {
    }
}
