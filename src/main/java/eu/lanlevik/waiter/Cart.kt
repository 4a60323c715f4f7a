/*
 * Holds a session cart built from server JSON, plus helpers for an empty cart and the quantity of
 * one dish. parse walks the items array and skips entries that are not objects or lack a dish.
 * Missing line sums, totals and counts are then filled in from the lines themselves.
 */
package eu.lanlevik.waiter

import org.json.JSONArray
import org.json.JSONObject

/** The session cart, mirrored from the server. */
data class Cart(
    val session: String,
    val table: String?,
    val lang: String,
    val items: List<CartItem>,
    val total: Double,
    val currency: String,
    val count: Int,
) {
    val isEmpty: Boolean get() = items.isEmpty()

    /**
     * Sums over every line with this dish, since one dish can sit on several lines.
     */
    fun qty(dish: String): Int = items.filter { it.dish == dish }.sumOf { it.qty }

    companion object {
        fun empty(session: String, lang: String, currency: String, table: String? = null) =
            Cart(session, table, lang, emptyList(), 0.0, currency, 0)

        fun parse(j: JSONObject): Cart {
            val items = mutableListOf<CartItem>()
            val arr = j.optJSONArray("items") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val dish = Json.str(o, "dish") ?: continue
                // A line without qty counts as 1.
                val qty = o.optInt("qty", 1)
                val price = Json.num(o, "price")
                items.add(
                    CartItem(
                        dish = dish,
                        name = Json.str(o, "name") ?: dish,
                        qty = qty,
                        price = price,
                        sum = if (o.has("sum")) Json.num(o, "sum") else price * qty,
                        note = Json.str(o, "note"),
                    )
                )
            }
            // Absent total or count are derived from the lines, so sums 4.5 and 3.0 give total
            // 7.5.
            return Cart(
                session = Json.str(j, "session") ?: "",
                table = Json.str(j, "table"),
                lang = Json.str(j, "lang") ?: "",
                items = items,
                total = if (j.has("total")) Json.num(j, "total") else items.sumOf { it.sum },
                currency = Json.str(j, "currency") ?: "",
                count = if (j.has("count")) j.optInt("count", 0) else items.sumOf { it.qty },
            )
        }
    }
}
