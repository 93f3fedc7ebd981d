/*
 * Downloads pictures on a two-thread pool, decodes them and posts them back to the view's thread.
 * A picture is shown only if the view's tag still holds the same address. Callers set that tag and
 * a placeholder or blank first, then call load. The options' transformations run in order on the
 * loaded picture.
 */
package util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.Executors

/** Loads a picture from the web into an image view, off the main thread; a failed load leaves it empty. */
object ImageLoader {
    /**
     * Two threads, so at most two downloads run at once and the rest wait in the pool's queue.
     */
    private val executor = Executors.newFixedThreadPool(2)

    fun loadImage(view: ImageView, url: String) {
        view.tag = url
        view.setImageDrawable(null)
        load(view, url, { it }, null)
    }

    /** Shows [transform] of the picture at [url] in [view] unless it was bound to another meanwhile; [onLoaded] hears whether it loaded. */
    fun load(view: ImageView, url: String, transform: (Bitmap) -> Bitmap, onLoaded: ((Boolean) -> Unit)?) {
        executor.execute {
            // A stream that is no picture decodes to null, and any failure to open or read also
            // gives null, so both count as a failed load.
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            // the view may have been bound to another picture meanwhile
            view.post {
                if (bitmap != null && view.tag == url) view.setImageBitmap(transform(bitmap))
                // Called even when the view was rebound, so it reports whether the download
                // worked, not whether the picture was shown.
                onLoaded?.invoke(bitmap != null)
            }
        }
    }
}

/** The picture at [url], changed as [options] say, in place of their placeholder once loaded. */
fun ImageView.loadImageUrl(url: String, options: common.ImageOptions, onLoaded: ((Boolean) -> Unit)?) {
    tag = url
    setImageResource(options.placeholder)
    // An empty address leaves the placeholder and never calls onLoaded; width and height are read
    // only when the transform runs, after the download.
    if (url.isNotEmpty()) ImageLoader.load(this, url, { options.applyTo(it, width, height) }, onLoaded)
}

/** The picture [resId], changed as [options] say; a drawable that is no picture is shown as it is. */
fun ImageView.loadImageResource(resId: Int, options: common.ImageOptions) {
    val bitmap = BitmapFactory.decodeResource(resources, resId)
    if (bitmap == null) setImageResource(resId) else setImageBitmap(options.applyTo(bitmap, width, height))
}

/**
 * Each transformation gets the previous one's output; with none, the bitmap comes back unchanged.
 */
private fun common.ImageOptions.applyTo(bitmap: Bitmap, width: Int, height: Int) =
    transformations.fold(bitmap) { picture, transformation -> transformation.transform(picture, width, height) }
