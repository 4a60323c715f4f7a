/*
 * Turns one object from the server's event log into a WaiterEvent. The source object is kept in
 * raw, so types without a constant here still pass through. parse needs the base address to make
 * speech audio links absolute. takesOrder treats an arrival as an order-taking visit either from
 * its kind, or from a table with nothing to deliver. For example, an arrived event at table "5"
 * with no kind is true, but false once it names one order.
 */
package eu.lanlevik.waiter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Something in the waiter module's event log. Unknown types are kept as
 * they are, with the whole object in [raw].
 */
data class WaiterEvent(
    val seq: Long,
    val type: String,
    /** The moment of the event; null without a usable `t`/`at`. */
    val atMs: Long?,
    val table: String?,
    val kind: String?,
    /** Ids of the orders the event names. */
    val orders: List<String>,
    val speech: Map<String, Speech>,
    val raw: JSONObject,
) {
    companion object {
        const val ARRIVED = "arrived"
        const val LEFT = "left"
        const val ORDER_PLACED = "order_placed"
        const val ORDER_STATUS = "order_status"
        const val TRIP_FAILED = "trip_failed"
        const val TRIP_STARTED = "trip_started"

        /**
         * `arrived` with `kind: "take_order"`, or with no kind, a table and
         * neither orders nor speech.
         */
        fun takesOrder(e: WaiterEvent): Boolean =
            e.type == ARRIVED &&
                (e.kind == "take_order" || (e.kind == null && e.table != null && e.orders.isEmpty() && e.speech.isEmpty()))

        fun parse(j: JSONObject, base: String): WaiterEvent? {
            val seq = j.optLong("seq", -1)
            // A missing seq defaults to -1, so events without a non-negative seq are dropped by
            // returning null.
            if (seq < 0) return null
            val speech = mutableMapOf<String, Speech>()
            j.optJSONObject("speech")?.let { s ->
                for (key in s.keys()) {
                    // Speech entries that are not objects are skipped; a missing text becomes an
                    // empty string, and the audio link stays null.
                    val o = s.optJSONObject(key) ?: continue
                    speech[key] = Speech(
                        text = Json.str(o, "text").orEmpty(),
                        audioUrl = Json.str(o, "audio_url")?.let { PublishedRestaurant.absolute(base, it) },
                    )
                }
            }
            val orders = mutableListOf<String>()
            j.optJSONArray("orders")?.let { a ->
                for (i in 0 until a.length()) {
                    // Orders may be plain ids or objects carrying an id; objects without an id,
                    // and values of any other type, are ignored.
                    when (val o = a.opt(i)) {
                        is String -> orders += o
                        is JSONObject -> Json.str(o, "id")?.let { orders += it }
                    }
                }
            }
            return WaiterEvent(
                seq = seq,
                type = Json.str(j, "type").orEmpty(),
                atMs = Json.timeMs(j.opt("t")) ?: Json.timeMs(j.opt("at")),
                table = Json.str(j, "table"),
                kind = Json.str(j, "kind"),
                orders = orders,
                speech = speech,
                raw = j,
            )
        }
    }
}
