/*
 * Shows stops on a map around the user's location and keeps one marker per stop in step with the
 * view model's stop list. onCreate asks for the map asynchronously, and onMapReady wires the
 * listeners, stores the map, centres the camera and starts observing stops. Whenever the camera
 * settles at zoom 16 or above, the visible bounds go to the view model, and each stops list it
 * emits is reconciled into markers. Below that zoom, all markers are cleared. onResume asks for a
 * location and recentres. Tapping a marker highlights it, and tapping its info window opens
 * PassbyActivity.
 */
package com.quatador.mobile.client.android.abu.bus.stopmap

import android.annotation.SuppressLint
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import data.StopData
import kotlinx.coroutines.launch
import permission.LocationPermissions
import res.LayoutIds
import res.ResourceDrawables
import res.ResourceIds
import res.ResourceStrings
import tracking.TrackingEvent
import tracking.TrackingScreen
import util.ActivityUtil
import utils.Analytics
import util.DialogHelper
import util.MapUtil
import viewmodel.StopMapViewModel

class StopMapActivity :
    BaseActivity(),
    OnMapReadyCallback {

    private val viewModel: StopMapViewModel by viewModels()

    private var googleMap: GoogleMap? = null

    /**
     * Holds only markers currently on the map, keyed by stop id; the same id is stored in each
     * marker's tag.
     */
    private val markers: MutableMap<String, Marker> = mutableMapOf()
    /**
     * Stop id of the marker drawn with selectedIcon. If reconciliation has since removed that
     * marker, the lookup in onMarkerClick finds nothing and no icon is restored.
     */
    private var selectedMarkerId: String? = null

    /**
     * Both icons are created on first use, which happens only inside map callbacks that run after
     * onMapReady.
     */
    private val selectedIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(ResourceDrawables.stopMarkerSelected)
    }
    private val defaultIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(ResourceDrawables.stopMarker)
    }

    /**
     * Stays null until a fetch in onResume returns a location; until then moveCameraToLocation
     * falls back to LocationPermissions.defaultLocation().
     */
    private var lastLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityStopMap)
        ActivityUtil.setupToolbar(this, ResourceStrings.stopMapTitle)

        // A failed lookup or cast shows an error dialog. A missing fragment gives null, so
        // getAsync is never called and onMapReady never runs.
        try {
            val fragment =
                supportFragmentManager.findFragmentById(ResourceIds.mapFragment) as SupportMapFragment?
            fragment?.getMapAsync(this)
        } catch (_: Exception) {
            DialogHelper.showError(this)
        }
    }
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.setOnCameraIdleListener {
            onCameraIdle(this)
        }

        // The permission is checked here, which is why the MissingPermission lint warning is
        // suppressed.
        if (LocationPermissions.hasPermission(this)) {
            googleMap.isMyLocationEnabled = true
        }

        MapUtil.applyDefaults(googleMap)

        googleMap.setInfoWindowAdapter(InfoWindowAdapter())

        googleMap.setOnInfoWindowClickListener { marker ->
            onInfoWindowClick(this, marker)
        }

        googleMap.setOnMarkerClickListener { marker ->
            onMarkerClick(this, marker)
        }

        // The map is stored before recentring and observing, because moveCameraToLocation and
        // onStopsChanged return early while activity.googleMap is null.
        this.googleMap = googleMap

        // If the location fetch in onResume finished before the map was ready, its stored result
        // is applied here.
        moveCameraToLocation()

        viewModel.stops.observe(this) { stops ->
            onStopsChanged(this, googleMap, stops)
        }
    }

    override fun onResume() {
        super.onResume()

        Analytics.yi13nSendScreenView(TrackingScreen.NearbyStopsMap) {
            setTrackingEvent(TrackingEvent.NearbyStopsMap)
        }

        // Every resume fetches a location and recentres once the result arrives, even if the user
        // has panned meanwhile.
        lifecycleScope.launch {
            val location = LocationPermissions.fetchLocation(
                false,
                "stopmap",
                applicationContext
            )

            setLocation(location?.location)
        }
    }

    private fun setLocation(location: Location?) {
        lastLocation = location

        moveCameraToLocation()
    }

    /**
     * Returns null for a marker whose tag is not a String.
     */
    private fun markerId(marker: Marker): String? = marker.tag as? String

    private fun setMarkerId(marker: Marker, id: String) {
        marker.tag = id
    }

    /**
     * Does nothing before onMapReady; a location set earlier is kept in lastLocation for that
     * call.
     */
    private fun moveCameraToLocation() {
        val googleMap = googleMap ?: return

        val location = lastLocation ?: LocationPermissions.defaultLocation()

        val latLng = LatLng(location.latitude, location.longitude)

        val cameraPosition = CameraPosition.Builder()
            .target(latLng)
            .zoom(MAP_ZOOM_DEFAULT)
            .build()

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * getInfoWindow supplies the whole window, so the null from getInfoContents is never used for
     * the layout.
     */
    private inner class InfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        @SuppressLint("InflateParams")
        override fun getInfoContents(marker: Marker): View? {
            return null
        }

        override fun getInfoWindow(marker: Marker): View {
            val contentView = LayoutInflater.from(this@StopMapActivity)
                .inflate(LayoutIds.stopMapInfoWindow, null)

            val titleView = contentView.findViewById<TextView>(ResourceIds.infoWindowTitle)

            titleView.text = marker.title

            return contentView
        }
    }

    companion object {
        /**
         * Every recentre uses zoom 18, which is at least MIN_ZOOM_FOR_MARKERS, so the first idle
         * camera sends bounds to the view model.
         */
        private const val MAP_ZOOM_DEFAULT = 18f

        // Below this zoom level no stop markers are shown.
        private const val MIN_ZOOM_FOR_MARKERS = 16f

        /**
         * Reconciles markers with the list. For example, with markers {A, B} and stops [B, C], B
         * is moved to the new map, C is added and A is removed, leaving {B, C}. A reused marker
         * keeps its old position, title and icon.
         */
        private fun onStopsChanged(
            activity: StopMapActivity,
            googleMap: GoogleMap,
            stops: List<StopData>
        ) {
            val googleMapOrNull = activity.googleMap

            if (googleMapOrNull == null) {
                return
            }

            val newMarkers = hashMapOf<String, Marker>()

            stops.forEach { stop ->
                val id = stop.id

                // Reuse the existing marker of a stop, create one only for new stops.
                val marker = activity.markers.remove(id) ?: googleMap.addMarker(
                    MarkerOptions()
                        .position(LatLng(stop.latitude, stop.longitude))
                        .title(stop.name)
                        .icon(activity.defaultIcon)
                )?.also { marker ->
                    activity.setMarkerId(marker, id)
                }

                // addMarker can return null; that stop then simply has no marker.
                if (marker != null) {
                    newMarkers[id] = marker
                }
            }

            // Markers left over belong to stops no longer in the list.
            activity.markers.forEach { entry ->
                entry.value.remove()
            }

            activity.markers.clear()

            activity.markers.putAll(newMarkers)
        }

        /**
         * At zoom 16 or above the bounds are sent to the view model. At 15.5, every marker is
         * removed and the view model is not called.
         */
        private fun onCameraIdle(activity: StopMapActivity) {
            val googleMap = activity.googleMap ?: return

            val latLngBounds = googleMap.projection.visibleRegion.latLngBounds

            val camera = googleMap.cameraPosition

            if (camera.zoom >= MIN_ZOOM_FOR_MARKERS) {
                activity.viewModel.updateBounds(latLngBounds)
            } else if (activity.markers.isNotEmpty()) {
                activity.markers.forEach { entry ->
                    entry.value.remove()
                }

                activity.markers.clear()
            }
        }

        private fun onInfoWindowClick(activity: StopMapActivity, marker: Marker) {
            val latLng = marker.position
            // A null title is passed as an empty stop name.
            val stopName = marker.title ?: ""

            PassbyActivity.launch(
                stopName,
                latLng.longitude,
                latLng.latitude,
                activity
            )
        }

        /**
         * Restores the default icon on the previously selected marker before highlighting this
         * one. Re-tapping the same marker therefore resets and then re-highlights it.
         */
        private fun onMarkerClick(activity: StopMapActivity, marker: Marker): Boolean {
            val previousMarker = activity.markers[activity.selectedMarkerId]

            if (previousMarker != null) {
                previousMarker.setIcon(activity.defaultIcon)
            }

            activity.selectedMarkerId = activity.markerId(marker)

            marker.setIcon(activity.selectedIcon)
            marker.showInfoWindow()

            // Returning false lets the map's default marker-click handling run as well.
            return false
        }
    }
}
