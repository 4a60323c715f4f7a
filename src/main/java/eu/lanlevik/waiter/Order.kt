/*
 * Turns an order JSON object into an Order and its OrderItem lines, reading each field leniently
 * and substituting defaults where fields are absent. Item entries that are not objects or have no
 * dish are skipped. A name given as an object keeps every language key, while a bare string is
 * filed under the order's own lang.
 */
package eu.lanlevik.waiter

import org.json.JSONArray
import org.json.JSONObject

data class Order(
    val id: String,
    val number: Int,
    val table: String?,
    val lang: String,
    val items: List<OrderItem>,
    val total: Double,
    val currency: String,
    val status: String,
) {
    companion object {
        /**
         * Tolerant JSON parse: reads what's there and falls back to defaults for anything missing.
         */
        fun parse(j: JSONObject): Order {
            val items = mutableListOf<OrderItem>()
            val arr = j.optJSONArray("items") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val dish = Json.str(o, "dish") ?: continue
                val name = mutableMapOf<String, String>()
                val n = o.opt("name")
                if (n is JSONObject) {
                    n.keys().forEach { k -> Json.str(n, k)?.let { name[k] = it } }
                } else if (n is String) {
                    // A bare string name is keyed by the order's lang, or by an empty key when
                    // lang is absent.
                    name[Json.str(j, "lang") ?: ""] = n
                }
                // The quantity becomes 1 when qty is missing or not a number.
                items.add(OrderItem(
                    dish = dish,
                    name = name,
                    qty = o.optInt("qty", 1),
                    price = Json.num(o, "price"),
                    note = Json.str(o, "note"),
                ))
            }
            // Absent id, lang, currency and status become empty strings, a missing number becomes
            // 0, and table stays null.
            return Order(
                id = Json.str(j, "id") ?: "",
                number = j.optInt("number", 0),
                table = Json.str(j, "table"),
                lang = Json.str(j, "lang") ?: "",
                items = items,
                total = Json.num(j, "total"),
                currency = Json.str(j, "currency") ?: "",
                status = Json.str(j, "status") ?: "",
            )
        }
    }
}
