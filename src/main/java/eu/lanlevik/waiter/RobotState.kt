/*
 * Turns a robot status JSON object into a RobotState, filling absent strings with defaults and
 * checking the battery value; two derived properties read the trip phase from the state string.
 */
package eu.lanlevik.waiter

import org.json.JSONObject

/**
 * Parsed robot state. A missing object parses to the offline state rather
 * than an exception.
 */
data class RobotState(
    val state: String,            // idle | to_table | at_table | returning | error | offline
    val trip: Trip?,
    val message: String,
    val battery: Int?,            // 0..100, null when unknown
    val mode: String,             // "none" when absent
) {
    val driving: Boolean get() = state == "to_table" || state == "returning"
    /**
     * Gives a table only while the state is at_table and a trip exists; the trip's own table can
     * still be null.
     */
    val atTable: String? get() = if (state == "at_table") trip?.table else null

    companion object {
        const val IDLE = "idle"
        const val TO_TABLE = "to_table"
        const val AT_TABLE = "at_table"
        const val RETURNING = "returning"
        const val ERROR = "error"
        const val OFFLINE = "offline"

        fun parse(j: JSONObject?): RobotState {
            // null → offline
            if (j == null) return RobotState(OFFLINE, null, "", null, "none")
            val tj = j.optJSONObject("trip")
            // With no trip object, trip stays null; a trip without id or kind gets empty strings.
            val trip = tj?.let {
                Trip(
                    Json.str(it, "id") ?: "",
                    Json.str(it, "kind") ?: "",
                    Json.str(it, "table"),
                    Json.strings(it.optJSONArray("orders")),
                )
            }
            // A state string outside the listed constants is kept as is. Battery becomes null when
            // absent, JSON null, not a number (optInt then gives -1) or out of range, for example
            // 150.
            return RobotState(
                state = Json.str(j, "state") ?: OFFLINE,
                trip = trip,
                message = Json.str(j, "message") ?: "",
                battery = j.takeIf { h -> h.has("battery") && !h.isNull("battery") }
                    ?.optInt("battery", -1)?.takeIf { b -> b in 0..100 },
                mode = Json.str(j, "mode") ?: "none",
            )
        }
    }
}
