package eu.lanlevik.waiter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * On-device home of the published restaurant: the current payload
 * (restaurant-current.json) and its images under img/. saveCurrent writes
 * through a temp file and a rename, so an interrupted write leaves the old
 * payload in place.
 */
class RestaurantStore(private val root: File) {

    val imgDir = File(root, "img")
    private val currentFile = File(root, CURRENT)

    fun ensureDirs() { imgDir.mkdirs() }

    fun file(relPath: String): File = File(root, relPath)

    /**
     * Null both when no asset is given and when its file is not on disk yet.
     */
    fun imageFile(asset: Asset?): File? =
        asset?.let { File(imgDir, it.fileName) }?.takeIf { it.isFile }

    /** A broken file is moved aside and degrades to "no payload", never to an exception. */
    fun loadCurrent(base: String): PublishedRestaurant? {
        if (!currentFile.isFile) return null
        return try {
            PublishedRestaurant.parse(currentFile.readText(Charsets.UTF_8), base)
        } catch (t: Throwable) {
            // Moving the bad file aside means the next load finds no file and returns null without
            // parsing it again.
            currentFile.renameTo(File(root, "$CURRENT.broken"))
            null
        }
    }

    /** Temp file → fsync → rename over. The old payload survives any
     *  interruption before the rename. */
    fun saveCurrent(p: PublishedRestaurant) {
        root.mkdirs()
        val tmp = File(root, "$CURRENT.tmp")
        FileOutputStream(tmp).use { o ->
            o.write(p.raw.toByteArray(Charsets.UTF_8))
            o.flush()
            // A failed sync does not stop the save; the rename below still runs.
            runCatching { o.fd.sync() }
        }
        // If the first rename fails, the target is deleted and the rename retried. Between those
        // two steps no current file exists, so loadCurrent would return null.
        if (!tmp.renameTo(currentFile)) {
            // retry once after removing the target
            currentFile.delete()
            if (!tmp.renameTo(currentFile)) throw IOException("cannot write $CURRENT")
        }
    }

    /** "<dir>/<file>" → size for every image on disk. */
    fun existing(): Map<String, Long> {
        val out = HashMap<String, Long>()
        // Keys are relative to root, e.g. "img/dish.png", the same form delete() accepts.
        imgDir.listFiles()?.forEach { if (it.isFile) out["${imgDir.name}/${it.name}"] = it.length() }
        return out
    }

    fun delete(paths: Collection<String>): Int {
        var n = 0
        for (p in paths) {
            // Paths stay under root, e.g. "img/a.png" removes root/img/a.png. The count includes
            // only files actually removed.
            if (".." in p || p.startsWith("/")) continue // refuse anything non-relative
            if (File(root, p).delete()) n++
        }
        return n
    }

    fun usableSpace(): Long = root.usableSpace

    companion object {
        const val CURRENT = "restaurant-current.json"
    }
}
