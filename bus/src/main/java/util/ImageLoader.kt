package util

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.Executors

/** Loads a picture from the web into an image view, off the main thread; a failed load leaves it empty. */
object ImageLoader {
    private val executor = Executors.newFixedThreadPool(2)

    fun loadImage(view: ImageView, url: String) {
        view.tag = url
        view.setImageDrawable(null)
        executor.execute {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            // the view may have been bound to another picture meanwhile
            if (bitmap != null) view.post { if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }
}
