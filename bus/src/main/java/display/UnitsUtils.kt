/*
 * Converts dp to pixels with the system display metrics, truncating the result: 3 dp at density
 * 2.75 gives 8.
 */
package display

import android.content.res.Resources
import android.util.TypedValue

/** Unit conversions with the device's display metrics, in whole pixels. */
object UnitsUtils {
    @JvmStatic
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics).toInt()
}
