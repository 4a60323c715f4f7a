/*
 * Holds version metadata read from JSON text. parse returns null instead of throwing when the text
 * is malformed or any field fails its check.
 */
package eu.lanlevik.waiter

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** Описание версии: `version_name`, `version_code`, размер в байтах и SHA-256. */
data class VersionInfo(
    val versionName: String,
    val versionCode: Long,
    val bytes: Long,
    val sha256: String,
) {
    companion object {
        /**
         * Exactly 64 lowercase hex digits.
         */
        private val SHA = Regex("^[0-9a-f]{64}$")

        fun parse(text: String): VersionInfo? = try {
            val json = JSONObject(text)
            // Checking for null first makes a JSON null give an empty name, which is then
            // rejected.
            val name = if (json.has("version_name") && !json.isNull("version_name"))
                json.optString("version_name").trim() else ""
            val code = json.optLong("version_code", -1)
            val bytes = json.optLong("bytes", -1)
            // Lowercasing before the match also accepts an uppercase hash.
            val sha = (if (json.has("sha256") && !json.isNull("sha256")) json.optString("sha256") else "")
                .trim().lowercase(Locale.US)
            // The -1 defaults from optLong fail these checks, so missing numbers reject the whole
            // record.
            if (name.isEmpty() || code < 1 || bytes <= 0 || !SHA.matches(sha)) null
            else VersionInfo(name, code, bytes, sha)
        } catch (_: JSONException) {
            null
        }
    }
}
