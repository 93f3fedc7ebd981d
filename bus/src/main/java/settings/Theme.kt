/*
 * Stores the bike map's marker style in its own preferences file by enum name, with Bikes as the
 * default when unset.
 */
package settings

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.bike.BikeStyle

/** The bike map's settings, in the app's preferences: what its markers count. */
class Theme(context: Context) {
    private val preferences = context.getSharedPreferences("bike_settings", Context.MODE_PRIVATE)

    fun bikeStyle(): BikeStyle = BikeStyle.valueOf(preferences.getString("style", null) ?: BikeStyle.Bikes.name)

    fun setBikeStyle(style: BikeStyle) = preferences.edit().putString("style", style.name).apply()
}
