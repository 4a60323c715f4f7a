package eu.lanlevik.waiter

/**
 * Что делать с разрешением на микрофон.
 */
object MicAsk {

    /**
     * next() checks granted or askedNow first, so a pending request is never repeated. rationale
     * matters only after a refusal.
     */
    enum class Do {
        /** Ничего: разрешение есть или запрос уже на экране. */
        NOTHING,
        /** Спросить. */
        ASK,
        /** Отказ уже был, и система больше не спросит — нужно в настройки. */
        SETTINGS
    }

    /**
     * @param askedNow запрос уже на экране — на него и ждём.
     * @param refusedBefore отказ уже был; только тогда [rationale] осмыслен.
     */
    fun next(granted: Boolean, askedNow: Boolean, refusedBefore: Boolean, rationale: Boolean): Do =
        if (granted || askedNow) Do.NOTHING
        else if (refusedBefore && !rationale) Do.SETTINGS
        else Do.ASK
}
