/*
 * Returns false for every index it is given.
 */
package eu.lanlevik.waiter

object NoPictureWaiting : (Int) -> Boolean {
    override fun invoke(i: Int): Boolean {
        return false
    }
}
