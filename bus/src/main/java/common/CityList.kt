/*
 * Reads city codes and names from two string-array resources through the application instance,
 * re-reading them on every call; the two arrays pair up by index.
 */
package common

import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.BaseApplication

/** The cities that the bus data can hold, by code, in display order. */
object CityList {

    @JvmStatic
    fun all(): List<String> = BaseApplication.instance.resources.getStringArray(R.array.city_codes).toList()

    /** The Compose route search's names for [all] and [displayName]. */
    @JvmStatic
    fun getRouteKeys(): List<String> = all()

    @JvmStatic
    fun getRouteLabel(code: String): String = displayName(code)

    /** The city's name, or its code for a city that the list does not know. */
    @JvmStatic
    fun displayName(code: String): String {
        val resources = BaseApplication.instance.resources
        // indexOf returns -1 for an unknown code, which falls back to the code itself; a known
        // code at index 2 takes the name at index 2, so the arrays must line up.
        val index = resources.getStringArray(R.array.city_codes).indexOf(code)
        return if (index < 0) code else resources.getStringArray(R.array.city_names)[index]
    }
}
