/*
 * Keeps the latest show request as a lambda. Called before the map is ready, it waits and runs in
 * onMapReady; called after, it runs at once. Each call replaces the previous one. Each run clears
 * the map and redraws every marker, so repeated calls do not pile up markers. The map view's
 * lifecycle follows the view's attachment to the window.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * The bike map: a MapView whose map, once ready, shows a marker per station and centres on the
 * selected station, else on the position. A marker tap selects its station, a tap elsewhere none.
 */
class BikeMapView(context: Context) : FrameLayout(context), OnMapReadyCallback {
    private val mapView = MapView(context)
    private var map: GoogleMap? = null
    private var show: (GoogleMap) -> Unit = {}
    var onStationClick: (BikeStation?) -> Unit = {}

    init {
        addView(mapView)
        mapView.onCreate(null)
        mapView.getMapAsync(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mapView.onStart()
        mapView.onResume()
    }

    /**
     * Detaching destroys the map view, after pausing and stopping it in the order MapView expects.
     */
    override fun onDetachedFromWindow() {
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
        super.onDetachedFromWindow()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        show(googleMap)
    }

    @SuppressLint("MissingPermission")
    fun show(stations: List<BikeStation>, center: LatLng, selectedId: Int?, myLocation: Boolean, icon: (BikeStation, Boolean) -> BitmapDescriptor) {
        show = { map ->
            map.clear()
            map.isMyLocationEnabled = myLocation
            for (station in stations) {
                // The snippet shows bikes over docks, e.g. 4/20; the icon is told whether this
                // station is the selected one.
                map.addMarker(MarkerOptions().position(LatLng(station.latitude, station.longitude)).title(station.name)
                    .snippet("${station.bikes}/${station.docks}").icon(icon(station, station.id == selectedId)))
            }
            map.setOnMarkerClickListener { marker ->
                onStationClick(stations.firstOrNull { it.name == marker.title })
                // Returning false keeps the map's default behaviour of opening the info window and
                // centring on the marker; the station was looked up by title, taking the first
                // with that name.
                false
            }
            map.setOnMapClickListener { onStationClick(null) }
            val selected = stations.firstOrNull { it.id == selectedId }
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selected?.let { LatLng(it.latitude, it.longitude) } ?: center, 15f))
        }
        // Runs at once only when the map is already ready.
        map?.let(show)
    }
}
