/*
 * Wraps an ordered list of map points as a route segment, exposed through points().
 */
package geometry

import com.google.android.gms.maps.model.LatLng

/** The line of a route's path on the map. */
object RouteGeometry {
    /** A stretch of the line, through these points in order. */
    class RouteSegment(private val points: List<LatLng>) {
        fun points(): List<LatLng> = points
    }
}
