/*
 * Applies the app's default map controls in one call: all gestures, zoom buttons and the
 * my-location button on, and the map toolbar off.
 */
package util

import com.google.android.gms.maps.GoogleMap

object MapUtil {
    /** The map's controls as the app's map screens show them: gestures, zoom buttons, the my-location button. */
    fun applyDefaults(googleMap: GoogleMap) {
        googleMap.uiSettings.apply {
            setAllGesturesEnabled(true)
            isMapToolbarEnabled = false
            isMyLocationButtonEnabled = true
            isZoomControlsEnabled = true
        }
    }
}
