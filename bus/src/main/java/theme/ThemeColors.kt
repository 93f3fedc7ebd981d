package theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/** The colours of the screen's theme. */
class ThemeColors(private val context: Context) {

    @ColorInt
    fun primaryColor(): Int = color(androidx.appcompat.R.attr.colorPrimary)

    @ColorInt
    fun accentColor(): Int = color(androidx.appcompat.R.attr.colorAccent)

    /** Tint of icons and loaders: the primary colour. */
    @ColorInt
    fun tintColor(): Int = primaryColor()

    @ColorInt
    fun backgroundColor(): Int = color(android.R.attr.colorBackground)

    @ColorInt
    private fun color(@AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
