/*
 * Sets a map's standard controls, and turns a drawable into a bitmap by drawing it onto a canvas
 * of its own intrinsic size.
 */
package util

/** The map's controls: zoom buttons and compass; the indoor level picker only when asked. */
fun com.google.android.gms.maps.GoogleMap.applyUiSettings(indoorLevelPicker: Boolean) {
    uiSettings.isZoomControlsEnabled = true
    uiSettings.isCompassEnabled = true
    uiSettings.isIndoorLevelPickerEnabled = indoorLevelPicker
}

object BitmapUtil {
    /** The drawable drawn at its own size into a new bitmap. */
    fun toBitmap(drawable: android.graphics.drawable.Drawable): android.graphics.Bitmap {
        // Each side is at least 1 because createBitmap rejects zero or negative sizes, and
        // drawables without an intrinsic size, such as plain colours, report -1.
        val bitmap = android.graphics.Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888
        )
        val canvas = android.graphics.Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
