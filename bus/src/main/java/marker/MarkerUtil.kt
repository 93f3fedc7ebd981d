/*
 * Draws and caches bike station icons as bitmaps. markerFor picks the count from the station and
 * the style, then reuses the icon cached under that count and selection, or draws a new one. The
 * new icon is a coloured disc sized by screen density and capped by the map width, with the count
 * in white. setWidth clears the cache when the width changes, because the cap is not part of the
 * key.
 */
package marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.quatador.mobile.client.android.abu.bus.bike.BikeStation
import com.quatador.mobile.client.android.abu.bus.bike.BikeStyle

/**
 * The bike stations' marker icons: a disc with the count the style asks for, green with several,
 * orange with few, grey when none or closed, larger when selected. Icons are kept until [clear].
 */
class MarkerUtil(private val context: Context, private val isLocationEnabled: Boolean, private var style: BikeStyle) {
    private val icons = HashMap<String, BitmapDescriptor>()
    private var width = 0

    fun markerFor(station: BikeStation, isSelected: Boolean): BitmapDescriptor {
        // A closed station always shows 0, and so grey, whatever its bikes or docks.
        val count = if (!station.open) 0 else if (style == BikeStyle.Bikes) station.bikes else station.freeDocks
        // A key such as "3/true" means a count of three, selected. The drawing depends only on the
        // count, the selection and the width, so the same count under either style shares one
        // icon.
        return icons.getOrPut("$count/$isSelected") {
            val density = context.resources.displayMetrics.density
            // On a screen of density 2.0, a selected icon is 80 px and an unselected one 56 px.
            // With a map width of 200 px both are capped at 50. A width of 0 means not known yet
            // and leaves the size uncapped.
            val size = ((if (isSelected) 40 else 28) * density).toInt().coerceAtMost(if (width > 0) width / 4 else Int.MAX_VALUE)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = when {
                count == 0 -> Color.GRAY
                // Counts of 1 to 4 are orange; 5 and more fall through to green.
                count < 5 -> Color.rgb(0xF5, 0x7C, 0x00)
                else -> Color.rgb(0x2E, 0x7D, 0x32)
            }
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            paint.color = Color.WHITE
            paint.textSize = size / 2f
            paint.textAlign = Paint.Align.CENTER
            // The text is centred horizontally, with its baseline at 68% of the height, which puts
            // the digits near the middle of the disc.
            canvas.drawText(count.toString(), size / 2f, size * 0.68f, paint)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    /** The map's width in pixels: an icon takes at most a quarter of it. */
    fun setWidth(width: Int) {
        // Cached icons were sized for the old width, so they are dropped; setting the same width
        // keeps them.
        if (width != this.width) clear()
        this.width = width
    }

    fun updateStyle(style: BikeStyle) {
        this.style = style
        clear()
    }

    fun clear() = icons.clear()
}
