/*
 * Resolves screen colours on each call. Primary and accent come first from the user's saved
 * colours in the AppColors preferences, unless ignoreUserColors is set, and otherwise from the
 * context's theme attributes. Nothing is cached, so a colour saved in the meantime shows on the
 * next call. Tint, bar colour, stop colours and palette all derive from primaryColor(), while
 * background and card colours come only from the theme.
 */
package theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import preferences.ThemeColors as AppColors

/** The colours of the screens: the ones the user picked (ColorActivity), else the theme's. */
class ThemeColors(private val context: Context, private val ignoreUserColors: Boolean = false) {

    private val userColors = context.getSharedPreferences(AppColors.NAME, Context.MODE_PRIVATE)

    @ColorInt
    fun primaryColor(): Int = userColor(AppColors.KEY_PRIMARY) ?: color(androidx.appcompat.R.attr.colorPrimary)

    @get:ColorInt
    val primaryColor: Int
        get() = primaryColor()

    @ColorInt
    fun accentColor(): Int = userColor(AppColors.KEY_SECONDARY) ?: color(androidx.appcompat.R.attr.colorAccent)

    /** Tint of icons and loaders: the primary colour. */
    @ColorInt
    fun tintColor(): Int = primaryColor()

    /** Colour of the screen's bars, such as the route page's refresh counter: the primary colour. */
    @ColorInt
    fun getColor(): Int = primaryColor()

    /** The colours of the stop lists, drawn from their key colour, the primary colour. */
    val stops: StopColors
        get() = StopColors(primaryColor())

    class StopColors(@ColorInt private val key: Int) {
        @ColorInt
        fun getKey(): Int = key
    }

    @ColorInt
    fun backgroundColor(): Int = color(android.R.attr.colorBackground)

    @get:ColorInt
    val cardBackgroundColor: Int
        get() = color(com.google.android.material.R.attr.colorSurface)

    /**
     * contains is checked first because getInt's default of 0 is itself a valid colour int. This
     * way a stored 0 is still used, and a missing key falls through to the theme.
     */
    private fun userColor(key: String): Int? =
        if (!ignoreUserColors && userColors.contains(key)) userColors.getInt(key, 0) else null

    @ColorInt
    private fun color(@AttrRes attr: Int): Int {
        val value = TypedValue()
        // With resolveRefs true, attribute references are followed down to the value. If the theme
        // lacks the attribute, the fresh TypedValue's data, 0, comes back.
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }

    /** The colours of list texts: [Palette.colorScheme] holds the primary, then the accent colour. */
    fun palette(): Palette = Palette(primaryColor(), accentColor())

    class Palette(private val primary: Int, private val accent: Int) {
        fun colorScheme(): IntArray = intArrayOf(primary, accent)
    }
}
