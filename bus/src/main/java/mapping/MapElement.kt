/*
 * Turns a trip plan's elements into map overlays and camera bounds. addTo draws one element as a
 * titled marker or a coloured polyline. boundsOf and boundsOfAll gather the marker positions or
 * polyline points of the elements into one LatLngBounds.
 */
package mapping

import android.content.Context
import android.graphics.Color
import android.os.Parcelable
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import kotlinx.parcelize.Parcelize

/**
 * A part of a trip plan drawn on the directions map: a point ([type] 0: a place or stop at [lat],
 * [lng]) or a line through [points] ([type] 1: a walk, 2: a bus ride), listed by its [description]
 * when it has one.
 */
@Parcelize
data class MapElement(
    val type: Int,
    val lat: Double,
    val lng: Double,
    val description: String,
    val points: List<LatLng> = emptyList(),
) : Parcelable {
    fun addTo(map: GoogleMap) {
        // Any type other than 0 is drawn as a line, so only the colour tells type 1 from the rest.
        if (type == 0) {
            map.addMarker(MarkerOptions().position(LatLng(lat, lng)).title(description))
        } else {
            // Walks (type 1) are grey and every other line is blue; the width of 10 is in screen
            // pixels.
            map.addPolyline(PolylineOptions().addAll(points).width(10f).color(if (type == 1) Color.GRAY else Color.BLUE))
        }
    }

    companion object {
        /** Readies the maps library's factories (icons, camera updates) before elements are drawn. */
        fun attach(context: Context) {
            MapsInitializer.initialize(context)
        }

        fun boundsOf(element: MapElement): LatLngBounds = boundsOfAll(arrayListOf(element))

        /**
         * A point adds its own position and a line adds every point. build throws when nothing was
         * included, for example for an empty list or a line with no points.
         */
        fun boundsOfAll(elements: ArrayList<MapElement>): LatLngBounds = LatLngBounds.builder().apply {
            elements.forEach { element ->
                if (element.type == 0) include(LatLng(element.lat, element.lng)) else element.points.forEach { include(it) }
            }
        }.build()
    }
}
