package eu.lanlevik.waiter

/**
 * Промо-показ: картинка, длительность в секундах, заголовки и блюдо.
 */
data class Promo(
    val image: String?,
    val durationS: Int,
    val title: Map<String, String>?,
    val dish: String?,
)
