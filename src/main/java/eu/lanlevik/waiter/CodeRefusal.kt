package eu.lanlevik.waiter

/**
 * Помнит, что контроллер этот код уже не принял.
 *
 * Отпускает по времени: через [retryMs] код снова можно отправлять.
 *
 * [key] — `базовый-адрес\nкод`, не код сам по себе.
 */
class CodeRefusal(private val retryMs: Long = 15 * 60 * 1000L) {
    /**
     * Only one key is remembered, and a refusal for another key replaces it.
     */
    private var key: String? = null
    private var at = 0L

    @Synchronized fun refused(key: String, now: Long) {
        this.key = key
        at = now
    }

    /**
     * Default block is 900000 ms. now must come from the same clock as refused().
     */
    @Synchronized fun blocked(key: String, now: Long): Boolean =
        this.key == key && now - at < retryMs

    @Synchronized fun clear() {
        key = null
    }
}
