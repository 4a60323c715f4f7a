/*
 * Pair of optional strings read from the answer's ui object keys show_dish and show_category.
 */
package eu.lanlevik.waiter

data class TalkUi(val showDish: String?, val showCategory: String?)
