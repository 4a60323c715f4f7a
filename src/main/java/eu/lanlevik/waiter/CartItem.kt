package eu.lanlevik.waiter

/** A cart line.  [dish] is the menu id; [sum] is the line total. */
data class CartItem(
    val dish: String,
    val name: String,
    val qty: Int,
    val price: Double,
    val sum: Double,
    val note: String?,
)
