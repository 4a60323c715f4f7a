/*
 * Does nothing when invoked; it takes no argument.
 */
package eu.lanlevik.waiter

object TestSoundTest2 : () -> Unit {
    override fun invoke() {
    }
}
