/*
 * One shared filter, reached through getInstance, checks a position before it is put on a map.
 */
package location

import com.google.android.gms.maps.model.LatLng

/** Tells the positions that can stand on a map: 0, 0 is a stop without a position. */
class RouteFilter private constructor() {

    /**
     * (0, 0) gives false and (25.0, 121.5) gives true; (0, 121.5) passes, because only both zeros
     * together are rejected.
     */
    fun contains(position: LatLng): Boolean =
        !(position.latitude == 0.0 && position.longitude == 0.0) && position.latitude in -90.0..90.0

    companion object {
        private val instance = RouteFilter()

        fun getInstance(): RouteFilter = instance
    }
}
