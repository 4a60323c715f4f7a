package eu.lanlevik.waiter

/** Одно высказывание: текст и, если есть, адрес аудио. */
data class Speech(
    val text: String,
    val audioUrl: String?,
)
