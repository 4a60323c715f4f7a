package eu.lanlevik.waiter

/** The delta between what's on the device and what a published payload needs. */
data class SyncPlan(
    val needed: List<SyncFile>,
    val toDownload: List<SyncFile>,
    val toDelete: List<String>, // relative paths of orphans to purge
) {
    val totalBytes get() = needed.sumOf { it.bytes }
    val missingBytes get() = toDownload.sumOf { it.bytes }
    /**
     * True once nothing needs downloading, even if toDelete still lists orphans.
     */
    val complete get() = toDownload.isEmpty()
}
