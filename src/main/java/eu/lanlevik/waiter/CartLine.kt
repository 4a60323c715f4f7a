package eu.lanlevik.waiter

/** One cart line. */
data class CartLine(
    val dish: String,
    val name: String,
    val note: String?,
    val qty: Int,
    val sum: String,
)
