package eu.lanlevik.waiter

import java.io.IOException

/**
 * The waiter API answered, but not with success. Keeps the HTTP code and
 * the server's `error` next to the message.
 */
class WaiterHttpException(
    val code: Int,
    val error: String?,
    message: String,
    /** Identifiers of the dishes the server named; empty when it named none. */
    val dishes: List<String> = emptyList(),
) : IOException(message)
