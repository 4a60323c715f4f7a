package eu.lanlevik.waiter

/**
 * Pure logic for working out what a published payload needs on device and what
 * can be reclaimed. No Android, no I/O — just sets and sizes.
 */
object SyncPlanner {

    /** Where media lives on the device, relative to the storage root. */
    const val DIR_IMG = "img"

    /** Every file the given payload references, as device paths. */
    fun files(r: PublishedRestaurant): List<SyncFile> =
        r.files().map { SyncFile(DIR_IMG, it.fileName, it.url, it.sha256, it.bytes) }

    /**
     * Diff [target] against what's [existing] on device (relative path → byte size).
     *
     * A file counts as present when its path exists and either its declared size
     * is unknown (zero or less) or the sizes match. Unchanged files are skipped
     * entirely. Paths in [keep] are never scheduled for deletion.
     */
    fun plan(target: PublishedRestaurant, existing: Map<String, Long>, keep: Set<String> = emptySet()): SyncPlan {
        val needed = files(target)
        val toDownload = needed.filter {
            val have = existing[it.path]
            // A known size that differs forces a re-download; size zero or less accepts any
            // existing file. The sha256 is never compared.
            have == null || (it.bytes > 0L && have != it.bytes)
        }

        val retained = needed.mapTo(HashSet()) { it.path }
        // A .part of a file still to download is kept for resuming.
        retained += toDownload.map { it.partPath }
        retained += keep
        // A needed file of the wrong size is re-downloaded, not deleted. Sorting gives a stable
        // deletion order.
        val toDelete = existing.keys.filterNot { it in retained }.sorted()

        return SyncPlan(needed, toDownload, toDelete)
    }

    /** Relative device paths a payload would keep (without .part suffixes). */
    fun paths(r: PublishedRestaurant?): Set<String> =
        r?.files()?.mapTo(HashSet()) { "$DIR_IMG/${it.fileName}" } ?: emptySet()

    /** Files on device that the current payload no longer references. */
    fun unreferenced(current: PublishedRestaurant, existing: Map<String, Long>): List<String> {
        val keep = paths(current)
        // Unlike plan, .part files and keep paths are not exempt here, so partial downloads are
        // listed too.
        return existing.keys.filterNot { it in keep }.sorted()
    }
}
