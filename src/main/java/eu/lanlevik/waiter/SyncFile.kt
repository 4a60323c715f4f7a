package eu.lanlevik.waiter

/** One downloadable file the payload needs on device. */
data class SyncFile(
    /** Directory relative to the storage root (currently just "img"). */
    val dir: String,
    val name: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
) {
    /** Path relative to the storage root, using '/'. */
    val path: String get() = "$dir/$name"

    /**
     * Temporary download target such as "img/a.jpg.part"; plan keeps it only while that file still
     * needs downloading.
     */
    val partPath: String get() = "$path$PART"

    companion object {
        const val PART = ".part"
    }
}
