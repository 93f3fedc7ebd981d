/*
 * Holds the metro city keys as constants, the other metro systems' keys as functions, and three
 * fixed city centres as map positions.
 */
package location

import com.google.android.gms.maps.model.LatLng

/** The metro cities by the keys the metro data names them with, and the centres the screen picks the nearest of. */
object LocationPermissions {
    const val METRO_CITY_TPC = "tpc"
    const val METRO_CITY_TCC = "tcc"
    const val METRO_CITY_KHC = "khc"

    fun metroTymetro(): String = "tymetro"

    fun metroNtmetro(): String = "ntmetro"

    fun metroKlrt(): String = "klrt"

    fun metroAnkeng(): String = "ankeng"

    /**
     * Each centre is given as latitude then longitude in degrees, the order LatLng takes.
     */
    fun tpeLatLng(): LatLng = LatLng(25.0466, 121.517)

    fun tccLatLng(): LatLng = LatLng(24.1372, 120.6869)

    fun khhLatLng(): LatLng = LatLng(22.6391, 120.3025)
}
