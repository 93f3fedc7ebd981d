/*
 * Reads and stores the metro city in private preferences and derives a bar colour from
 * theme.ThemeColors, a different class with the same name.
 */
package common

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import location.LocationPermissions

/** The transit screens' settings and colours: the metro city last shown, the bars' background. */
class ThemeColors(context: Context) {
    private val preferences = context.getSharedPreferences("transit_settings", Context.MODE_PRIVATE)
    private val colors = theme.ThemeColors(context)

    /** The metro city last shown; Taipei at first. */
    fun defaultCity(): String = preferences.getString(KEY_CITY, null) ?: LocationPermissions.METRO_CITY_TPC

    fun saveCity(city: String) = preferences.edit().putString(KEY_CITY, city).apply()

    /** The bars' background: the primary colour, opaque. */
    @ColorInt
    fun background(): Int = colors.primaryColor() or Color.BLACK

    private companion object {
        const val KEY_CITY = "metro_city"
    }
}
