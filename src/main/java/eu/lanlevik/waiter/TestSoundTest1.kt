/*
 * Does nothing when invoked; it takes no argument.
 */
package eu.lanlevik.waiter

object TestSoundTest1 : () -> Unit {
    override fun invoke() {
    }
}
