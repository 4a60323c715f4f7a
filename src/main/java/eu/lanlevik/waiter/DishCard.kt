package eu.lanlevik.waiter

/** A dish card a screen renders. */
data class DishCard(
    val id: String,
    val name: String,
    val desc: String,
    val price: String,
    val tags: List<String>,
    val allergens: String,
    val allergensNote: String?,
    val available: Boolean,
    val image: String?,
    val glyph: Glyph,
    val unitPrice: Double,
)
