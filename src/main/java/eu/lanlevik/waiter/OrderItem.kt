package eu.lanlevik.waiter

/** One line of an order. [name] maps lang → display name. */
data class OrderItem(
    val dish: String,
    val name: Map<String, String>,
    val qty: Int,
    val price: Double,
    val note: String?,
)
