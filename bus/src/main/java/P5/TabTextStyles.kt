/*
 * Sets a tab title's weight to bold or normal; the null typeface keeps the default font family
 * either way.
 */
package P5

import android.graphics.Typeface
import android.widget.TextView

/** Text styles of a tab title: bold when its tab is selected. */
object TabTextStyles {
    @JvmStatic
    fun applySelectedStyle(textView: TextView) = textView.setTypeface(null, Typeface.BOLD)

    @JvmStatic
    fun applyUnselectedStyle(textView: TextView) = textView.setTypeface(null, Typeface.NORMAL)
}
