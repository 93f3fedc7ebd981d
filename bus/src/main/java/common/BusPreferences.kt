/*
 * Wraps one private preferences file; the hidden-city string is the only stored value, and
 * routeFilter and hiddenCityCodes are views of it.
 */
package common

import android.content.Context

/** The app's stored settings. */
class BusPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("bus_preferences", Context.MODE_PRIVATE)

    /** Cities whose routes the search leaves out: quoted codes separated by commas, e.g. "'B','C'". */
    var hiddenCities: String
        get() = preferences.getString("hidden_cities", "") ?: ""
        set(value) = preferences.edit().putString("hidden_cities", value).apply()

    /** The codes of [hiddenCities], quotes taken off; an empty setting gives [""]. */
    val hiddenCityCodes: List<String>
        get() = hiddenCities.split(",").map { it.removePrefix("'").removeSuffix("'") }

    /** The Compose route search's name for [hiddenCities]. */
    var routeFilter: String
        get() = hiddenCities
        set(value) { hiddenCities = value }
}
