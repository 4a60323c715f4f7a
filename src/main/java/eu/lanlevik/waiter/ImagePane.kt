package eu.lanlevik.waiter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A picture shown inside one tile.  The file is decoded on a background thread, at a sample
 * size fitted to the tile, and shown once the decode is done.
 */
@SuppressLint("ViewConstructor")
class ImagePane(context: Context, file: File, boxW: Int, boxH: Int, cover: Boolean,
                ground: Int = Color.BLACK,
                onReady: (Boolean, String?) -> Unit) : ImageView(context) {

    // Set on the main thread when this tile goes away, read by the decoding thread.
    @Volatile private var gone = false

    init {
        if (ground != Color.TRANSPARENT) setBackgroundColor(ground)
        // The scale type is set now so the empty tile is laid out at once; it is set again once
        // the picture's crop is known.
        scaleType = if (cover) ScaleType.CENTER_CROP else ScaleType.FIT_CENTER
        decoder.execute {
            var bitmap: Bitmap? = null
            var why: String? = null
            // Starts as cover, so a tile that asks for cover always crops whatever ImageFit would
            // say.
            var crop = cover
            try {
                // Read only the size first, so that a photograph far larger than the wall
                // is read in a smaller form instead of being loaded at full size and scaled down.
                val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, probe)
                if (probe.outWidth > 0 && probe.outHeight > 0) {
                    // The tile may have gone during the size probe; if so the full decode is
                    // skipped.
                    if (!gone) {
                        // Unless cover is asked for, ImageFit decides whether the picture is cropped.
                        if (!cover) crop = ImageFit.crop(probe.outWidth, probe.outHeight, boxW, boxH)
                        val opts = BitmapFactory.Options().apply {
                            inSampleSize = if (cover) ImageFit.sampleSizeCover(probe.outWidth, probe.outHeight, boxW, boxH)
                                           else ImageFit.sampleSize(probe.outWidth, probe.outHeight, boxW, boxH)
                        }
                        bitmap = BitmapFactory.decodeFile(file.path, opts)
                        if (bitmap == null) why = "cannot decode ${file.name}"
                    }
                } else why = "not a picture: ${file.name}"
            } catch (e: OutOfMemoryError) {
                // Caught before Throwable so that running out of memory gets its own message
                // naming the file.
                why = "out of memory decoding ${file.name}"
            } catch (e: Throwable) {
                why = "${e.javaClass.simpleName}: ${e.message}"
            }
            // Copied into vals so the posted block sees the values fixed at the end of the decode,
            // not the vars.
            val decoded = bitmap
            val reason = why
            val useCrop = crop
            mainHandler.post {
                // The tile may have been taken down while the picture was being read.
                if (gone) { decoded?.recycle(); return@post }
                if (decoded != null) {
                    scaleType = if (useCrop) ScaleType.CENTER_CROP else ScaleType.FIT_CENTER
                    setImageBitmap(decoded)
                    onReady(true, null)
                } else onReady(false, reason)
            }
        }
    }

    /**
     * Call from the main thread when the tile goes away.  A decode still in progress is
     * then not shown; the current bitmap is recycled only if asked for.
     */
    fun release(recycle: Boolean = false) {
        gone = true
        // The bitmap is taken before the drawable is cleared, since afterwards the drawable is
        // null.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap
        setImageDrawable(null)
        if (recycle) bitmap?.recycle()
    }
}

// The decoding happens in one thread of its own, and everything that turns the result
// into something on the screen is posted back to the main thread.
val decoder: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "waiter-decoder").apply { isDaemon = true } }
/**
 * Blocks posted here from the decoding thread run on the main thread, where the views may be
 * touched.
 */
internal val mainHandler = Handler(Looper.getMainLooper())
