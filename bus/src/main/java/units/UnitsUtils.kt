/*
 * Converts dp to pixels with the platform's TypedValue. Most forms use the system's display
 * metrics, while one takes a context's, and the Int results truncate.
 */
package units

import android.content.res.Resources
import android.util.TypedValue

/** Unit conversions with the device's display metrics. */
object UnitsUtils {
    /**
     * Uses the system's metrics, not a context's. The whole-pixel forms drop the fraction, e.g. 3
     * dp at density 2.625 is 7.875 px and becomes 7.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics)
}

/** This many dp in pixels. */
fun Int.dpToPx(): Float = UnitsUtils.dpToPx(this)

/** This many dp in whole pixels. */
val Int.dp: Int get() = dpToPx().toInt()

/** This many dp in whole pixels, with [context]'s display metrics. */
fun Int.dpToPx(context: android.content.Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).toInt()
