/*
 * Shows a set of map elements beside a list. The elements arrive as a parcelable list in the
 * launching intent, and every one of them is drawn on the map once it is ready, while the list
 * shows only those with a non-empty description. Tapping a row moves the camera: it centres on the
 * point at zoom 16 when the element's type is 0, and otherwise fits the element's bounds. The map
 * reference is filled in later by onMapReady, so taps that come before it are ignored.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import ads.ViewModelConfig
import delegate.ActivityProvider
import delegate.ViewLazyProperty
import mapping.MapElement
import permission.LocationPermissions
import res.LayoutIds
import res.ResourceIds
import res.ResourceStrings
import util.ActivityUtil
import util.DialogHelper
import util.MapUtil

class DirectionsMapActivity : BaseActivity(), OnMapReadyCallback {
    /**
     * Stays null until onMapReady delivers the map. The row click handler reads it at tap time and
     * returns early while it is still null.
     */
    private var map: GoogleMap? = null
    private lateinit var elements: List<MapElement>
    /**
     * Holds the elements that have a non-empty description. It feeds the list and also supplies
     * the fallback camera target in onMapReady.
     */
    private lateinit var listitems: List<MapElement>
    private val recyclerView: RecyclerView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById<RecyclerView>(ResourceIds.recyclerView)
    }

    companion object IntentBuilder {
        /**
         * Builds the extras that this activity expects. The key must match the one read in
         * onCreate, or the activity opens with nothing to show.
         */
        fun createArguments(elements: ArrayList<MapElement>): Bundle {
            return Bundle().apply {
                putParcelableArrayList("bundle.key.map.elements", elements)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityDirectionsMap)

        ActivityUtil.setupToolbar(this, ResourceStrings.directionsTitle)

        // If finding the fragment or requesting the map throws, a map error dialog is shown and
        // the list below is still set up.
        try {
            (supportFragmentManager.findFragmentById(ResourceIds.mapFragment) as? SupportMapFragment)?.getMapAsync(this)
        } catch (e: Exception) {
            DialogHelper.showMapError(this)
        }

        // A missing extra becomes an empty list, so elements is set even when the intent carries
        // no data.
        elements = intent.getParcelableArrayListExtra<MapElement>("bundle.key.map.elements").orEmpty()
        listitems = elements.filter { it.description.isNotEmpty() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = MapElementAdapter(listitems) { element ->
            val map = map ?: return@MapElementAdapter

            if (element.type == 0) {
                val cameraPosition = CameraPosition.Builder()
                    .target(LatLng(element.lat, element.lng))
                    .zoom(16f)
                    .build()

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            } else {
                // Elements whose type is not 0 are framed by their bounds, with 36 pixels of
                // padding.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(MapElement.boundsOf(element), 36))
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        MapElement.attach(this)

        this.map = map

        if (LocationPermissions.hasLocationPermission(this)) {
            map.isMyLocationEnabled = true
        }

        MapUtil.applyDefaults(map)

        elements.forEach { it.addTo(map) }
        try {
            // Frames all elements with 36 pixels of padding. If that throws, the camera falls back
            // to the first listed element at zoom 16, but only when its type is 0; otherwise the
            // camera stays where it is.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(MapElement.boundsOfAll(ArrayList(elements)), 36))
        } catch (e: Exception) {
            listitems.firstOrNull()?.takeIf { it.type == 0 }?.let {
                val cameraPosition = CameraPosition.Builder()
                    .target(LatLng(it.lat, it.lng))
                    .zoom(16f)
                    .build()
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        }
    }

    override fun createConfig(): ViewModelConfig? {
        return null
    }
}
