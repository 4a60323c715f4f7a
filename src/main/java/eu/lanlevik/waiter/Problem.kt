/*
 * Turns any Throwable into a Problem with a kind, a message and, for unavailable dishes, their
 * list. Server errors are matched by their error code first, then any other server error becomes
 * REFUSED. IO failures become OFFLINE and anything else becomes REFUSED.
 */
package eu.lanlevik.waiter

import java.io.IOException

/**
 * Ошибка, которую умеет показать стюард.
 */
data class Problem(
    val kind: Kind,
    val message: String,
    val dishes: List<String> = emptyList(),
) {
    /**
     * of() never yields NO_MIC_PERMISSION, VOICE or STOP_FAILED, so those Problems are built
     * directly.
     */
    enum class Kind {
        OFFLINE,
        EMPTY_CART,
        BAD_TABLE,
        UNAVAILABLE,
        NO_MIC_PERMISSION,
        VOICE,
        STOP_FAILED,
        REFUSED,
    }

    companion object {
        /**
         * Ответ сервера разбираем по коду ошибки, сетевые сбои — оффлайн,
         * всё прочее — отказ.
         */
        fun of(t: Throwable): Problem = when {
            // Specific codes must come before the general WaiterHttpException branch, which would
            // otherwise catch them. For example, error "bad_table" maps to BAD_TABLE, and an
            // unlisted code maps to REFUSED.
            t is WaiterHttpException && t.error == "empty_cart" ->
                Problem(Kind.EMPTY_CART, t.message ?: "")
            t is WaiterHttpException && t.error == "bad_table" ->
                Problem(Kind.BAD_TABLE, t.message ?: "")
            t is WaiterHttpException && t.error == "unavailable" ->
                Problem(Kind.UNAVAILABLE, t.message ?: "", t.dishes)
            t is WaiterHttpException ->
                Problem(Kind.REFUSED, t.message ?: "")
            // The class name is prefixed, so a null message shows as, for example,
            // "SocketTimeoutException: null".
            t is IOException ->
                Problem(Kind.OFFLINE, "${t.javaClass.simpleName}: ${t.message}")
            else ->
                Problem(Kind.REFUSED, "${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
