/*
 * Keeps per-marker state for the place picker map in each Marker's tag and sets the marker's icon
 * from it. setPlace must come first: it replaces the tag with a new MarkerTag whose pin flag is
 * false. On a marker without one, setPinColor does nothing and hasPinColor reads false.
 * selectMarker always paints red, while deselectMarker picks violet or azure from the pin flag, so
 * the flag must be set before deselecting.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.view.View
import android.widget.Button
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.api.model.Place
import search.PlaceListener
import java.util.Locale

/**
 * The place picker's map helpers: a marker carries its place and whether it is a pin (a place
 * tapped on the map) in its tag; a selected marker is red, the others azure, a pin violet.
 */
object PlaceMapHelper {
    private class MarkerTag(val place: Place, var pinColor: Boolean = false)

    /**
     * The camera target is the point shown at the centre of the map.
     */
    fun getMapCenter(googleMap: GoogleMap): LatLng = googleMap.cameraPosition.target

    fun setPlace(marker: Marker, place: Place) {
        marker.tag = MarkerTag(place)
    }

    /**
     * Null when the tag is not a MarkerTag, for example on a marker never given a place.
     */
    fun getPlace(marker: Marker): Place? = (marker.tag as? MarkerTag)?.place

    fun setPinColor(marker: Marker, pinColor: Boolean) {
        (marker.tag as? MarkerTag)?.pinColor = pinColor
    }

    fun hasPinColor(marker: Marker): Boolean = (marker.tag as? MarkerTag)?.pinColor == true

    fun selectMarker(marker: Marker) {
        // Leaves the pin flag as it is, so a later deselect restores the right colour.
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
    }

    fun deselectMarker(marker: Marker) {
        val hue = if (hasPinColor(marker)) BitmapDescriptorFactory.HUE_VIOLET else BitmapDescriptorFactory.HUE_AZURE
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(hue))
    }

    /** The place's name, else its position. */
    fun getTitle(place: Place): String = place.name?.takeIf { it.isNotEmpty() }
        ?: place.latLng?.let { String.format(Locale.US, "%.5f, %.5f", it.latitude, it.longitude) }
        ?: ""

    /**
     * Shows the button. hideSearchButton uses GONE, which also frees the button's space in the
     * layout.
     */
    fun showSearchButton(button: Button) {
        button.visibility = View.VISIBLE
    }

    fun hideSearchButton(button: Button) {
        button.visibility = View.GONE
    }

    /** Tells [listener] that a camera move in progress ends when [owner] pauses. */
    fun createPlaceObserver(owner: LifecycleOwner, listener: PlaceListener): LifecycleObserver =
        object : DefaultLifecycleObserver {
            // Only pause is handled, and only once the caller adds the observer to a lifecycle.
            override fun onPause(owner: LifecycleOwner) {
                listener.onCameraMoveCanceled()
            }
        }
}
