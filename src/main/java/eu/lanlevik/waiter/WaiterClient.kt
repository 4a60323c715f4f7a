/*
 * Talks to the waiter API over HttpURLConnection. Each public call builds a path and an optional
 * JSON body, passes them through request, and turns the decoded answer into a cart, a placed
 * order, a state snapshot or a stop result. request reads base() afresh for every URL and applies
 * the fixed settings. It then hands the connection to prepare before any body is written, so
 * prepare can still add headers. Any reply that is not a successful JSON answer surfaces as
 * WaiterHttpException, and code 0 marks a successful answer that lacked the expected cart or
 * order.
 */
package eu.lanlevik.waiter

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client of the Waiter API. The base address is re-read on every request;
 * [prepare] gets each connection before it is used.
 */
class WaiterClient(
    private val base: () -> String,
    private val prepare: (HttpURLConnection) -> Unit,
) {

    /**
     * One change of the cart on the server; returns the cart. The optional
     * fields are sent only when given.
     */
    fun cart(
        session: String,
        lang: String,
        op: CartOp,
        dish: String? = null,
        qty: Int? = null,
        note: String? = null,
        table: String? = null,
    ): Cart {
        // Only the required fields go in here; each nullable field below is added only when
        // non-null, so omitted fields are absent from the JSON rather than sent as null.
        val body = JSONObject().put("session", session).put("lang", lang).put("op", op.wire)
        dish?.let { body.put("dish", it) }
        qty?.let { body.put("qty", it) }
        note?.let { body.put("note", it) }
        table?.let { body.put("table", it) }
        return cartOf(request("POST", "/api/waiter/cart", body, READ_TIMEOUT_MS).json)
    }

    /**
     * The session is URL-encoded so that characters such as & or = in it cannot split the query
     * string.
     */
    fun cart(session: String): Cart = cartOf(
        request("GET", "/api/waiter/cart?session=${enc(session)}", null, READ_TIMEOUT_MS).json)

    /**
     * Place what is in the cart for [table]; returns the order and the cart
     * of the same answer.
     */
    fun order(session: String, lang: String, table: String): Placed {
        val json = request(
            "POST", "/api/waiter/order",
            JSONObject().put("session", session).put("lang", lang).put("table", table),
            ACTION_READ_TIMEOUT_MS,
        ).json
        // Code 0 distinguishes a successful reply that lacks an order from a real HTTP failure.
        val order = json.optJSONObject("order")
            ?: throw WaiterHttpException(0, null, "в ответе нет заказа")
        return Placed(Order.parse(order), cartOf(json))
    }

    /**
     * Whole state or only what is newer than [since]. The current [base] is
     * handed to the parser along with the server's Date.
     */
    fun state(since: Long?): WaiterState {
        // With since null the query is left off entirely and the whole state is requested; a Long
        // needs no encoding.
        val answer = request(
            "GET", "/api/waiter/state" + if (since != null) "?since=$since" else "", null, READ_TIMEOUT_MS)
        // base() is read again here, apart from the read inside request, and passed to the parser.
        return WaiterState.parse(answer.json, base(), answer.dateMs)
    }

    /**
     * Ask for the robot to stop. Returns the robot's state, if the answer
     * has one, and the answer's `cancel`.
     */
    fun stopRobot(): Stopped {
        val json = request("POST", "/api/waiter/robot/stop", JSONObject(), ACTION_READ_TIMEOUT_MS).json
        // A missing or non-object robot gives a null state rather than an error.
        return Stopped(json.optJSONObject("robot")?.let { RobotState.parse(it) }, Json.str(json, "cancel"))
    }

    private fun cartOf(j: JSONObject) =
        j.optJSONObject("cart")?.let { Cart.parse(it) }
            ?: throw WaiterHttpException(0, null, "в ответе нет корзины")

    /**
     * One server call. 2xx with `"ok": true` decodes; anything else becomes
     * an exception carrying the server's `error`, `message` and refused
     * dishes. Redirects are not followed.
     */
    private fun request(method: String, path: String, body: JSONObject?, readTimeoutMs: Int): Answer {
        // The address is base() plus the path, read anew for each request.
        val connection = URL(base() + path).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = readTimeoutMs
                useCaches = false
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
            }
            // Runs after the defaults so that it can override them, and before the body is
            // written, while headers can still be set.
            prepare(connection)
            if (body != null) {
                // Kotlin's toByteArray() encodes as UTF-8, matching the declared charset.
                val bytes = body.toString().toByteArray()
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length mode sends a Content-Length of exactly bytes.size instead of
                // buffering or chunking the body.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            // Reading the status code sends the request and waits for the reply; error statuses
            // are still read and decoded below.
            val code = connection.responseCode
            val text = HttpFetch.readText(connection, MAX_BODY)
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                // A body that is not JSON, on any status, loses the server's error and keeps only
                // the code.
                throw WaiterHttpException(code, null, "Сервер ответил HTTP $code — не JSON")
            }
            // Both conditions are required: a 200 with "ok": false is a failure, and so is a 500
            // carrying "ok": true. Without a message, the text falls back to the code, with the
            // error in brackets when present.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val error = Json.str(json, "error")
                throw WaiterHttpException(
                    code, error,
                    Json.str(json, "message") ?: "Сервер ответил HTTP $code" + (if (error != null) " ($error)" else ""),
                    dishIds(json.optJSONArray("dishes")),
                )
            }
            // getHeaderFieldDate returns the default 0 when Date is missing or unparseable, and
            // takeIf turns that into null.
            return Answer(json, connection.getHeaderFieldDate("Date", 0L).takeIf { it > 0 })
        } finally {
            // Runs on success and on every exception alike, so each connection is released exactly
            // once.
            connection.disconnect()
        }
    }

    /** Dish ids, given either as strings or as objects with an `id`. */
    private fun dishIds(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until a.length()) {
            when (val v = a.opt(i)) {
                is String -> out += v
                is JSONObject -> Json.str(v, "id")?.let { out += it }
            }
        }
        return out
    }

    /** The answer's body and its Date header; null if there was none. */
    private class Answer(val json: JSONObject, val dateMs: Long?)

    /**
     * Form encoding: a space becomes "+", and non-ASCII characters become UTF-8 percent escapes.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /** `op` of POST /api/waiter/cart. */
    enum class CartOp(val wire: String) { ADD("add"), SET("set"), REMOVE("remove"), CLEAR("clear") }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val READ_TIMEOUT_MS = 10_000

        /** Read timeout for placing an order and stopping the robot. */
        private const val ACTION_READ_TIMEOUT_MS = 30_000

        /**
         * 256 × 1024 = 262144 bytes.
         */
        private const val MAX_BODY = 256 * 1024
    }
}
