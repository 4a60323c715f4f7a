package eu.lanlevik.waiter

import org.json.JSONArray
import org.json.JSONObject

/**
 * One status response, parsed into typed values.
 */
data class WaiterState(
    val boot: String,                 // "" if missing
    val seq: Long,                    // 0 if missing
    val robot: RobotState,
    val events: List<WaiterEvent>,    // ascending by seq
    val ordersOpen: Int,
    /** Server wall-clock, epoch ms (body `server_time`, with the passed-in date as fallback);
     *  null if neither is present. */
    val serverTimeMs: Long?,
) {
    companion object {
        fun parse(j: JSONObject, base: String, dateMs: Long?): WaiterState {
            // Non-object entries and those WaiterEvent.parse rejects are dropped; sortedBy is
            // stable, so events sharing a seq keep response order.
            val events = buildList {
                // A missing or non-array "events" yields an empty list, not an error.
                val arr = j.optJSONArray("events") ?: JSONArray()
                repeat(arr.length()) { i ->
                    arr.optJSONObject(i)?.let { WaiterEvent.parse(it, base)?.let(::add) }
                }
            }.sortedBy { it.seq }
            // dateMs is used only when Json.timeMs returns null.
            return WaiterState(
                boot = Json.str(j, "boot").orEmpty(),
                seq = j.optLong("seq", 0L),
                robot = RobotState.parse(j.optJSONObject("robot")),
                events = events,
                ordersOpen = j.optInt("orders_open", 0),
                serverTimeMs = Json.timeMs(j.opt("server_time")) ?: dateMs,
            )
        }
    }
}
