/*
 * Converts dp values and dimension resources to device pixels, and reads the screen's size, width
 * and status bar height from the context's resources or window manager; each function reads the
 * given context afresh and keeps no state.
 */
package util

import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

/** Pixel sizes on the device. */
object DensityUtil {

    /**
     * The float result is truncated, e.g. 5 dp at density 2.625 gives 13.125, so 13 pixels.
     */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dimenToPx(@DimenRes id: Int, context: Context): Int = context.resources.getDimensionPixelSize(id)

    /**
     * Despite its name this returns pixels, exactly as dimenToPx does.
     */
    @JvmStatic
    fun dp(@DimenRes id: Int, context: Context): Int = dimenToPx(id, context)

    /** The screen size in pixels, or null when the context has no window manager. */
    @JvmStatic
    fun getScreenSize(context: Context): Point? {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return null
        // These bounds cover the whole window, system bars included.
        val bounds = windowManager.currentWindowMetrics.bounds
        return Point(bounds.width(), bounds.height())
    }

    /** The screen width in pixels. */
    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** The screen width in dp. */
    @JvmStatic
    fun screenWidthDp(context: Context): Int = context.resources.configuration.screenWidthDp

    @JvmStatic
    fun dpWidth(context: Context): Int = screenWidthDp(context)

    @JvmStatic
    fun getColor(@ColorRes id: Int, context: Context): Int = ContextCompat.getColor(context, id)

    /** The top of the content below the status bar, in pixels. */
    @JvmStatic
    fun getTopOffset(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier gives 0 when the platform has no such dimension, and the offset is then 0.
        return if (id == 0) 0 else context.resources.getDimensionPixelSize(id)
    }
}
