/*
 * Shows one tracked bus live on a map beside the list of stops on its current route direction.
 * onCreate reads alias and busId from the intent, creates a BusTracker observed by this activity
 * and requests the map asynchronously. Tracker notifications arrive in update and are dispatched
 * by action: entering loads the route through the view model, updates move the bus marker and
 * camera, direction changes refresh the stop list and markers, and exit shows the offline state.
 * The view model's route and segments feed the list, numbered stop markers and polylines;
 * polylines that arrive before the map is ready wait in pendingPolylines. The tracker is started
 * in onResume when location permission is granted and stopped in onPause.
 */
package com.quatador.mobile.client.android.abu.bus.bus

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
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
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.ui.IconGenerator
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import config.Features
import theme.ThemeColors
import java.util.Observable
import java.util.Observer
import model.BusRoute
import model.RouteDirection
import permission.LocationPermissions
import res.ColorIds
import res.LayoutIds
import res.ResourceIds
import tracking.BusTracker
import tracking.TrackerAction
import utils.ActivityLauncher
import util.ActivityUtil
import util.BitmapUtil
import util.DialogHelper
import util.applyUiSettings
import units.dpToPx
import viewmodel.BusTrackViewModel
import delegate.viewLazy

@StabilityInferred(parameters = 0)
class BusTrackActivity  : BaseActivity(), Observer, OnMapReadyCallback {

    /**
     * Location display is only switched on after LocationPermissions.isGranted passes, which is
     * why the lint check is suppressed. The bus icon is built before the map is stored, so
     * updateBusPosition, which returns while googleMap is null, never adds a marker before busIcon
     * exists.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        val markerIcon = IconDrawable(this, MaterialIcons.md_directions_bus).apply {
            colorRes(ColorIds.bus_icon)
            setStyle(Paint.Style.FILL)
            sizeDp(24)
        }
        busIcon = BitmapDescriptorFactory.fromBitmap(BitmapUtil.toBitmap(markerIcon))
        if (LocationPermissions.isGranted(this)) {
            googleMap.isMyLocationEnabled = true
        }
        googleMap.applyUiSettings(indoorLevelPicker = false)
        this.googleMap = googleMap
        // Flushes polylines that the segments observer queued while googleMap was still null;
        // clearing the list keeps a later call from adding them twice.
        pendingPolylines.forEach { googleMap.addPolyline(it) }
        pendingPolylines.clear()
    }

    /**
     * Does nothing until both the map and a prediction exist. Old markers are removed first, so
     * repeated calls leave one set; if no direction matches prediction.directionId, the old
     * markers are removed and none are added. Stops are labelled from 1, so the third stop shows
     * "3". Because route is lateinit, a call before the view model delivers a route throws, and
     * the catch absorbs it.
     */
    private fun drawStopMarkers() {
        val map = googleMap ?: return
        try {
            val prediction = tracker.prediction ?: return
            val routeDirection = route.directions.firstOrNull { it.id == prediction.directionId }
            stopMarkers.forEach { it.remove() }
            stopMarkers.clear()
            routeDirection?.let {
                val iconGenerator = IconGenerator(this)
                it.stops.forEachIndexed { index, stop ->
                    iconGenerator.setStyle(5)
                    map.addMarker(
                        MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon("${index + 1}")))
                            .position(LatLng(stop.latitude, stop.longitude)))?.let { marker -> stopMarkers.add(marker) }
                }
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Markers are redrawn only when the bus's direction differs from the remembered one, including
     * when none is remembered yet; the list is rebuilt on every call.
     */
    private fun updateSelectedStop() {
        val prediction = tracker.prediction ?: return
        if (selectedStop?.id != prediction.directionId) {
            drawStopMarkers()
        }
        selectedStop = null
        route.directions.firstOrNull { it.id == prediction.directionId }?.let { direction ->
            selectedStop = direction
            (recyclerView.adapter as? StopAdapter)?.let { adapter ->
                val routeIndex = direction.stops.indexOfFirst { it.id == prediction.stopId }
                // indexOfFirst gives -1 when the current stop is missing and 0 for the first stop;
                // neither scrolls. With the bus at index 4, the fifth row is pinned to the top.
                if (routeIndex > 0) {
                    (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(routeIndex, 0)
                }
                adapter.submitList(
                    direction.stops.map {
                        // Only the row whose id equals prediction.stopId is flagged, and that row
                        // gets the bus icon.
                        StopModel(id = it.id, name = it.name, it.id == prediction.stopId)
                    }
                )
            }
            routeTextView.text = "${route.name} - ${route.getDirectionName(direction.id)}"
        }
    }

    /**
     * Falls back to route id 0 when there is no prediction; the language code follows
     * Features.isChinese.
     */
    private fun onBusEnter() {
        val routeId = tracker.prediction?.routeId ?: 0
        viewModel.loadRoute(routeId, if (Features.isChinese()) "zh" else "en")
    }

    /**
     * Clearing selectedStop makes the next direction change redraw the stop markers.
     */
    private fun onBusExit() {
        selectedStop = null
        (recyclerView.adapter as? StopAdapter)?.submitList(emptyList())
        container.visibility = View.GONE
        offlineTextView.visibility = View.VISIBLE
        loader.visibility = View.GONE
    }

    private fun updateBusPosition() {
        val prediction = tracker.prediction ?: return
        // No coordinates from trip.
        if (prediction.latitude == 0.0 || prediction.longitude == 0.0) {
            mapPanel.visibility = View.GONE
            return
        }
        var isNewMarker = false
        mapPanel.visibility = View.VISIBLE
        val latLng = LatLng(prediction.latitude, prediction.longitude)
        // The panel is already visible here, so before the map is ready it shows without a marker.
        val map = googleMap ?: return
        // An existing marker is only moved; rotation comes from prediction.bearing only when the
        // marker is created.
        busMarker?.let {
            it.position = latLng
        } ?: let {
            busMarker = map.addMarker(
                MarkerOptions()
                    .icon(busIcon)
                    .rotation(prediction.bearing)
                    .position(latLng)
                    .zIndex(1f)
            )
            isNewMarker = true
        }

        // The first fix jumps to DEFAULT_ZOOM (15) without animation; later fixes animate to the
        // new position and keep the user's current zoom.
        val zoom = map.cameraPosition.zoom
        val cp = CameraPosition.Builder()
            .target(latLng)
            .zoom(if (isNewMarker) DEFAULT_ZOOM else zoom).build()
        if (isNewMarker) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cp))
        } else {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp))
        }
        busMarker?.showInfoWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val colorUtil = ThemeColors(this)

        // Missing extras become empty strings, and the tracker is built from them as they are.
        alias = intent.getStringExtra("alias") ?: ""
        busId = intent.getStringExtra("busId") ?: ""

        tracker = BusTracker(alias, busId)
        // Handler() binds to the calling thread's looper, which is the main thread in onCreate.
        tracker.attachHandler(Handler())
        tracker.addObserver(this)
        // One callback hides the loader and the other starts the tracker; the tracker must already
        // exist here and before onResume calls start.
        ActivityUtil.requestLocationPermission(this, {
            loader.visibility = View.GONE
        }, {
            tracker.start()
        })
        setContentView(LayoutIds.activity_bus_track)
        observeViewModel()
        ActivityUtil.setupActionBar(this)
        ActivityUtil.setActionBarTitle(this, "$busId ($alias)")

        routeTextView.setBackgroundColor(colorUtil.primaryColor)
        recyclerView.adapter = StopAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // If the fragment is missing or of another type, the error dialog is shown and googleMap
        // stays null, so map drawing is skipped and polylines stay queued.
        try {
            val mapFragment = supportFragmentManager.findFragmentById(ResourceIds.map) as SupportMapFragment
            mapFragment.getMapAsync(this)
        } catch (e: Exception) {
            DialogHelper.showMapError(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (LocationPermissions.isGranted(this)) {
            tracker.start()
        } else {
            loader.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        tracker.stop()
    }

    /**
     * Any argument that is not a TrackerAction throws on the cast and is ignored, as are
     * exceptions raised inside the handlers.
     */
    override fun update(o: Observable?, arg: Any?) {
        try {
            val trackerAction = arg as TrackerAction
            when (trackerAction) {
                TrackerAction.UPDATED -> updateBusPosition()
                TrackerAction.BUS_ENTER -> onBusEnter()
                TrackerAction.BUS_CHANGED -> updateSelectedStop()
                TrackerAction.BUS_EXIT -> onBusExit()
                else -> Unit
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The route observer shows the content, then updates the list and markers; drawStopMarkers
     * clears earlier markers, so running it after updateSelectedStop still leaves one set.
     */
    private fun observeViewModel() {
        viewModel.route.observe(this) { route ->
            this.route = route
            container.visibility = View.VISIBLE
            offlineTextView.visibility = View.GONE
            loader.visibility = View.GONE
            updateSelectedStop()
            drawStopMarkers()
        }
        viewModel.segments.observe(this) { segments ->
            val polyWidth = PADDING_DP.dpToPx()

            segments.forEach { segment ->
                val polylineOptions = PolylineOptions()
                segment.points.forEach { point ->
                    polylineOptions.add(point)
                }

                // The later width(polyWidth) call overrides 8F, so lines are PADDING_DP (8 dp)
                // wide in pixels.
                polylineOptions
                    .width(8F)
                    .zIndex(0f)
                    .width(polyWidth)
                    .color(Color.CYAN)

                // Added at once when the map exists, otherwise queued for onMapReady.
                googleMap?.addPolyline(polylineOptions) ?: pendingPolylines.add(polylineOptions)
            }
        }
    }

    /**
     * Data class equality lets the diff callback see a change in isBusStopping as changed content.
     */
    private data class StopModel(val id: Int, val name: String, val isBusStopping: Boolean)

    private class StopViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        /**
         * A monospace font keeps the "%2s" numbers aligned: " 9." and "10." take the same width.
         */
        private val stopTextView: TextView = view.findViewById<TextView>(ResourceIds.stop_name).also {
            it.setTypeface(Typeface.MONOSPACE)
        }

        fun bind(model: StopModel, position: Int) {
            stopTextView.text = String.format(
                "%2s. %s",
                position + 1,
                model.name
            )
            if (model.isBusStopping) {
                val icon = IconDrawable(itemView.context, MaterialIcons.md_directions_bus)
                    .colorRes(ColorIds.bus_icon)
                    .sizeDp(24)
                stopTextView.setCompoundDrawables(null, null, icon, null)
            }  else {
                // Rows are recycled, so the icon has to be cleared on rows without the bus.
                stopTextView.setCompoundDrawables(null, null, null, null)
            }
        }
    }

    private class StopAdapter : ListAdapter<StopModel, StopViewHolder>(diffCallback) {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): StopViewHolder {
            return StopViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_bus_track_stop, parent, false)
            )
        }

        override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
            holder.bind(getItem(position), position)
        }

        companion object {
            /**
             * Rows match by stop id, and a row is rebound when any field differs, such as the bus
             * moving onto or off a stop.
             */
            private val diffCallback = object : DiffUtil.ItemCallback<StopModel>() {
                override fun areItemsTheSame(oldItem: StopModel, newItem: StopModel): Boolean =
                    oldItem.id == newItem.id

                override fun areContentsTheSame(oldItem: StopModel, newItem: StopModel): Boolean =
                    oldItem == newItem
            }
        }
    }

    companion object {
        /**
         * Passes the alias and busId extras that onCreate reads back.
         */
        fun start(context: Context, alias: String, busId: String) {
            Intent(context, BusTrackActivity::class.java)
                .apply {
                    putExtra("alias", alias)
                    putExtra("busId", busId)
                }
                .also {
                    ActivityLauncher.launch(context, it)
                }
        }

        /**
         * Converted to pixels and used as the route polyline width.
         */
        private const val PADDING_DP = 8
        private const val DEFAULT_ZOOM = 15f
    }

    /**
     * Stays null until onMapReady; every map-drawing path checks it first.
     */
    private var googleMap: GoogleMap? = null
    private val stopMarkers = mutableListOf<Marker>()
    private val pendingPolylines = mutableListOf<PolylineOptions>()
    private lateinit var route: BusRoute
    /**
     * Created on the first position update with coordinates and moved afterwards.
     */
    private var busMarker: Marker? = null
    private var busIcon: BitmapDescriptor? = null

    // Direction the tracked bus is currently running on.
    private var selectedStop: RouteDirection? = null

    private lateinit var alias: String
    private lateinit var busId: String

    private lateinit var tracker: BusTracker

    private val container by viewLazy<LinearLayout>(ResourceIds.container)
    private val offlineTextView by viewLazy<TextView>(ResourceIds.offline_text)
    private val loader by viewLazy<BusMangoLoader>(ResourceIds.loader)
    private val mapPanel by viewLazy<FrameLayout>(ResourceIds.map_panel)
    private val routeTextView by viewLazy<TextView>(ResourceIds.route_text)
    private val recyclerView by viewLazy<RecyclerView>(ResourceIds.recycler_view)

    private val viewModel: BusTrackViewModel by viewModels()
}
