/*
 * Downloads a newer APK of this app on a background thread, checks it, and hands it to the Android
 * package installer. start marks the update as running and launches run on a thread named
 * app-update. run downloads through HttpFetch with the expected hash and size, then reads the
 * archive's package name and version code. On the main thread, run then either opens the installer
 * or, unless installGate returns true, parks the file in pending for the next start call. Status
 * reaches listeners through post, which is queued on the main looper, or through finish, which
 * runs on the caller's thread; the latest status is kept so it can be replayed.
 */
package eu.lanlevik.waiter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

object AppUpdater {

    fun interface Listener {
        fun onUpdateStatus(text: String, percent: Int, running: Boolean)
    }

    private const val UPDATE_DIR = "update"
    const val APK_NAME = "waiter.apk"
    /**
     * Free space required beyond the APK size (30 MiB).
     */
    private const val SPACE_MARGIN = 30L * 1024 * 1024
    private const val TAG = "AppUpdater"

    private val main = Handler(Looper.getMainLooper())

    /**
     * Iteration works on a snapshot, so listeners may be added or removed while a status is being
     * delivered; adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile
    var running = false
        private set

    @Volatile
    var lastText: String = ""
        private set

    /**
     * A value of -1 means no progress figure is shown.
     */
    @Volatile
    private var lastPercent: Int = -1

    fun addListener(l: Listener) {
        listeners.add(l)
        // A new listener immediately receives the latest status rather than waiting for the next
        // change.
        l.onUpdateStatus(lastText, lastPercent, running)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    @Volatile
    var beforeInstaller: (() -> Unit)? = null

    @Volatile
    var installGate: (() -> Boolean)? = null

    /**
     * Holds the checked file and its version name until the next start call, which consumes it
     * once.
     */
    private var pending: Pair<File, String>? = null

    /**
     * Returns false only while an update is running; otherwise it returns true, either after
     * resuming a pending install or after starting a download. running is set before the thread
     * starts, so a second call returns false.
     */
    fun start(context: Context, base: String, info: VersionInfo): Boolean {
        if (running) return false
        // A parked install takes precedence over a new download, and info is then not used.
        if (installPending(context)) return true
        running = true
        val app = context.applicationContext
        val url = base + "/" + APK_NAME
        val announce = app.getString(R.string.update_connecting, info.versionName)
        post(announce, 0, true)
        Thread({ run(app, url, info) }, "app-update").start()
        return true
    }

    private fun run(context: Context, url: String, info: VersionInfo) {
        try {
            val dir = updateDir(context)
            val apk = File(dir, APK_NAME)
            // A leftover file from an earlier attempt is removed so the download starts from
            // nothing.
            if (apk.exists()) apk.delete()
            val needed = info.bytes + SPACE_MARGIN
            val free = dir.usableSpace
            // Fails early when space is known to be too small: with a 20 MB APK, 50 MB is needed,
            // so 40 MB free throws. A reading of 0 does not stop the download.
            if (free in 1L until needed) {
                throw HttpFetch.FetchException(
                    context.getString(R.string.update_no_space, HttpFetch.mb(dir.usableSpace))
                )
            }
            Core.log("Обновление: качаю $url (${info.versionName}, ${HttpFetch.mb(info.bytes)} МБ)")
            var lastPct = -1
            HttpFetch.download(url, apk, info.sha256, info.bytes) { got ->
                val pct = (got * 100 / info.bytes.coerceAtLeast(1L)).toInt().coerceIn(0, 100)
                // Posts only when the whole percent differs from the one posted last, so progress
                // is not flooded with updates.
                if (pct != lastPct) {
                    lastPct = pct
                    val text = context.getString(R.string.update_progress, pct)
                    post(text, pct, true)
                }
            }
            // A file the package manager cannot parse is reported as a bad file.
            val archive = archiveInfo(context, apk) ?: throw HttpFetch.FetchException(
                context.getString(R.string.update_bad_file)
            )
            if (archive.packageName != context.packageName) {
                apk.delete()
                throw HttpFetch.FetchException(
                    context.getString(R.string.update_wrong_package, archive.packageName ?: "?")
                )
            }
            val newCode = PackageInfoCompat.getLongVersionCode(archive)
            // An archive whose version code is not above this build's is discarded and reported as already
            // latest instead of installed.
            if (newCode <= BuildConfig.VERSION_CODE) {
                apk.delete()
                post(
                    context.getString(R.string.update_latest, BuildConfig.VERSION_NAME),
                    -1, false
                )
                return
            }
            val newName = archive.versionName ?: newCode.toString()
            Core.log("Обновление: ${BuildConfig.VERSION_NAME} → $newName проверено (sha256 совпадает)")
            // The install decision runs on the main thread, which is where installGate and
            // beforeInstaller are invoked from this path.
            main.post {
                if (installGate?.invoke() == true) launchInstaller(context, apk, newName)
                else {
                    pending = apk to newName
                    finish(context.getString(R.string.update_waiting, newName))
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "update from $url failed", t)
            // Every failure above, including the FetchExceptions thrown here, ends in this block,
            // and the post with running false clears the running flag.
            val reason = HttpFetch.explain(context, t, url)
            Core.error("Обновление не удалось: $reason")
            post(context.getString(R.string.update_failed, reason), -1, false)
        }
    }

    private fun archiveInfo(context: Context, apk: File): PackageInfo? = runCatching {
        context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
    }.getOrNull()

    /**
     * Clears pending first so a parked file is tried only once, then checks again that the file
     * still exists and is still newer. If not, it deletes the file and returns false so start
     * downloads anew.
     */
    private fun installPending(context: Context): Boolean {
        val (apk, name) = pending ?: return false
        pending = null
        val ok = runCatching {
            val archive = archiveInfo(context, apk)
            archive != null && archive.packageName == context.packageName &&
                PackageInfoCompat.getLongVersionCode(archive) > BuildConfig.VERSION_CODE
        }.getOrDefault(false)
        if (!apk.isFile || !ok) {
            apk.delete()
            return false
        }
        running = true
        launchInstaller(context.applicationContext, apk, name)
        return true
    }

    private fun updateDir(context: Context): File {
        // Prefers app-specific external storage and falls back to internal storage when that is
        // unavailable.
        val dir = context.getExternalFilesDir(UPDATE_DIR)
            ?: File(context.filesDir, UPDATE_DIR)
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw HttpFetch.FetchException("cannot create ${dir.absolutePath}")
        }
        return dir
    }

    private fun launchInstaller(context: Context, apk: File, newVersion: String) {
        // A failing callback is logged and does not stop the install.
        runCatching { beforeInstaller?.invoke() }
            .onFailure { Log.w(TAG, "beforeInstaller: $it") }
        try {
            // Without permission to install packages on Android 8 and later, it opens that
            // settings screen and ends the run without launching the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !context.packageManager.canRequestPackageInstalls()
            ) {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                finish(context.getString(R.string.update_allow_unknown))
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Before Android 7 the installer gets a file URI, so the file must be readable by
            // others. Later versions get a content URI under the authority package name plus
            // .updates, with read access granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                makeWorldReadable(apk, context)
                intent.setDataAndType(Uri.fromFile(apk), MIME_APK)
            } else {
                val authority = context.packageName + ".updates"
                val uri = FileProvider.getUriForFile(context, authority, apk)
                intent.setDataAndType(uri, MIME_APK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            Core.log("Обновление: открыт установщик Android для $newVersion")
            finish(context.getString(R.string.update_installer, newVersion))
        } catch (e: ActivityNotFoundException) {
            // A device with no activity able to handle the APK intent is reported as a failure
            // with its own message.
            finish(context.getString(R.string.update_failed, context.getString(R.string.update_no_installer)))
        } catch (t: Throwable) {
            Log.w(TAG, "installer", t)
            finish(context.getString(R.string.update_failed, "${t.javaClass.simpleName}: ${t.message}"))
        }
    }

    /**
     * Makes the APK readable by everyone and marks up to four parent directories as executable by
     * everyone, stopping once it reaches a root of the app's own storage.
     */
    private fun makeWorldReadable(apk: File, context: Context) {
        apk.setReadable(true, false)
        val root = listOfNotNull(
            context.getExternalFilesDir(null)?.parentFile,
            context.filesDir.parentFile
        )
        var dir = apk.parentFile
        var depth = 0
        while (dir != null && depth < 4) {
            dir.setExecutable(true, false)
            if (root.any { it == dir }) break
            dir = dir.parentFile
            depth++
        }
    }

    /**
     * Unlike post, this updates the state and notifies listeners synchronously on the calling
     * thread.
     */
    private fun finish(text: String) {
        running = false
        lastText = text
        lastPercent = -1
        for (l in listeners) l.onUpdateStatus(text, -1, false)
    }

    private fun post(text: String, percent: Int, isRunning: Boolean) {
        main.post {
            // Only a false value clears running; a true value leaves the flag that start set.
            if (!isRunning) running = false
            lastText = text
            lastPercent = percent
            for (l in listeners) l.onUpdateStatus(text, percent, isRunning)
        }
    }

    private const val MIME_APK = "application/vnd.android.package-archive"
}
