/*
 * Gives the metro city name and value arrays their own names.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Array ids that the code reads through this name; each points at the app's R. */
object ResourceArrays {
    const val metroCityNames = R.array.metro_city_names
    const val metroCityValues = R.array.metro_city_values
}
