/*
 * Holds metadata for one downloadable asset; fileName joins the hash with the name's extension, or
 * with jpg when the name has no dot.
 */
package eu.lanlevik.waiter

data class Asset(
    val name: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val width: Int,
    val height: Int,
) {
    val fileName: String get() = "$sha256.${name.substringAfterLast('.', "jpg")}"
}
