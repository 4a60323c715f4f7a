package eu.lanlevik.waiter

/** A menu dish as the app holds it. */
data class Dish(
    val id: String,
    val category: String,
    val name: Map<String, String>,
    val desc: Map<String, String>,
    val price: Double,
    val image: String?,
    val allergens: List<String>,
    val tags: List<String>,
    val available: Boolean,
)
