/*
 * Holds one parsed talk answer. parse maps its snake_case JSON keys onto the fields, fills missing
 * texts and lang with empty strings, and leaves optional parts null.
 */
package eu.lanlevik.waiter

import java.util.Locale

import org.json.JSONObject

class TalkReply(
    val heardText: String,
    val replyText: String,
    val audioUrl: String?,
    val audioMode: String,
    val lang: String,
    val langDetected: String?,
    val cart: Cart?,
    val order: Order?,
    val ui: TalkUi?,
    val serverMs: Long          // полное время по данным сервера (−1 — не пришло)
) {
    companion object {
        fun parse(j: JSONObject): TalkReply {
            val ui = j.optJSONObject("ui")?.let { TalkUi(Json.str(it, "show_dish"), Json.str(it, "show_category")) }
            return TalkReply(
                heardText = Json.str(j, "heard_text") ?: "",
                replyText = Json.str(j, "reply_text") ?: "",
                audioUrl = Json.str(j, "audio_url"),
                audioMode = Json.str(j, "audio_mode")?.lowercase(Locale.US) ?: "",
                lang = Json.str(j, "lang") ?: "",
                langDetected = Json.str(j, "lang_detected")?.lowercase(Locale.US),
                cart = j.optJSONObject("cart")?.let { Cart.parse(it) },
                order = j.optJSONObject("order")?.let { Order.parse(it) },
                ui = ui,
                serverMs = j.optJSONObject("timings")?.optLong("total_ms", -1) ?: -1
            )
        }
    }
}
