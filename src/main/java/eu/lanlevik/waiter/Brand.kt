package eu.lanlevik.waiter

/**
 * Фирменный стиль заведения: основной цвет и акцент ("#RRGGBB") и файл логотипа.
 */
data class Brand(val color: String, val accent: String, val logo: String?)
