package util

import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import androidx.annotation.DimenRes

/** Pixel sizes on the device. */
object DensityUtil {

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dimenToPx(@DimenRes id: Int, context: Context): Int = context.resources.getDimensionPixelSize(id)

    @JvmStatic
    fun dp(@DimenRes id: Int, context: Context): Int = dimenToPx(id, context)

    /** The screen size in pixels, or null when the context has no window manager. */
    @JvmStatic
    fun getScreenSize(context: Context): Point? {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return null
        val bounds = windowManager.currentWindowMetrics.bounds
        return Point(bounds.width(), bounds.height())
    }

    /** The screen's width in dp. */
    @JvmStatic
    fun screenWidthDp(context: Context): Int = context.resources.configuration.screenWidthDp

    /** The top of the content below the status bar, in pixels. */
    @JvmStatic
    fun getTopOffset(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id == 0) 0 else context.resources.getDimensionPixelSize(id)
    }
}
