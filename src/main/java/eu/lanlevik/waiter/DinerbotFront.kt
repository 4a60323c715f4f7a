package eu.lanlevik.waiter

import java.io.File

/**
 * Whether the Dinerbot process is in the foreground, read from /proc.
 *
 * A process being "running" is not the same as being seen, so this asks the
 * stronger question — foreground, or not.
 */
object DinerbotFront {

    /** null is not an answer: the question could not be asked. Everything that follows
     *  has to mean something different for "no" and for "could not tell". */
    data class Reading(val front: Boolean?, val running: Boolean?)

    fun read(pkg: String, ownPid: Int, proc: File = File("/proc")): Boolean? = scan(pkg, ownPid, proc).front

    /** Front and liveness in a single pass over /proc. */
    fun scan(pkg: String, ownPid: Int, proc: File = File("/proc")): Reading {
        val all = proc.list() ?: return Reading(null, null)
        // Set once another process's cmdline can be read: only then does a missing
        // package mean "not running" rather than "could not tell".
        var zygoted = false
        val ourScores = mutableListOf<Int?>()
        for (p in all) {
            // Only numeric entries under /proc are processes.
            if (p.isEmpty() || !p.all { it in '0'..'9' }) continue
            val dir = File(proc, p)
            // Processes that exit mid-scan or hide their cmdline are skipped.
            val cmd = cmdline(File(dir, "cmdline")) ?: continue
            if (p != ownPid.toString()) zygoted = true
            // Also matches the package's named sub-processes, e.g. "pkg:remote".
            if (cmd != pkg && !cmd.startsWith("$pkg:")) continue
            // An unreadable score is kept as null so it can hold the answer open below.
            ourScores += runCatching { File(dir, "oom_score_adj").readText().trim().toInt() }.getOrNull()
        }
        if (ourScores.isEmpty()) return if (zygoted) Reading(false, false) else Reading(null, null)
        // Foreground = the top priority score the system hands out, 0.
        if (ourScores.any { it == 0 }) return Reading(true, true)
        // Not in front only when every score was read and is above 0; an unreadable
        // or negative score leaves the answer open.
        return Reading(
            front = if (ourScores.all { it != null && it > 0 }) false else null,
            running = true,
        )
    }

    /** First NUL-terminated field of a cmdline file; null when unreadable or empty. */
    private fun cmdline(f: File): String? = runCatching {
        // Arguments are NUL-separated; with no NUL the whole file is the name.
        f.readBytes().let { b -> String(b, 0, b.indexOf(0.toByte()).let { if (it < 0) b.size else it }, Charsets.UTF_8) }
            .trim().ifEmpty { null }
    }.getOrNull()
}
