/*
 * Shows a bus route on a Google map: it draws the route's line segments, places stop markers and
 * lets the user switch between the route's paths. A view model built on first access supplies the
 * data. onCreate subscribes to its route, selected path, segments and UI state, and onMapReady
 * stores the map and only then starts the route load, so map drawing always has a map to draw on.
 * Picking a path in the dialog goes back through selectPath, and the view model then emits new
 * segments and markers. Two flags, initialLoad and userInteracted, decide when the camera moves
 * and whether a stop's info window opens on its own.
 */
package com.quatador.mobile.client.android.abu.bus.routemap

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import base.BaseActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.ui.IconGenerator
import delegate.ActivityProvider
import delegate.ViewLazyProperty
import dialog.DialogBuilder
import geometry.RouteGeometry
import location.RouteFilter
import model.BusStopInfo
import permission.LocationPermissions
import repository.RouteRepository
import res.ColorIds
import res.LayoutIds
import res.ResourceIds
import res.StyleIds
import common.Features
import theme.ThemeColors
import tracking.TrackingEvent
import tracking.TrackingScreen
import units.UnitsUtils
import utils.ActivityLauncher
import util.ActivityUtil
import util.DialogHelper
import util.listenFragmentResult
import util.showDialogSafely
import util.yi13nSendScreenView
import viewmodel.PhoenixAccount
import viewmodel.RouteViewModelFactory

@StabilityInferred(parameters = 0)
class RouteMapActivity : BaseActivity(), OnMapReadyCallback {

    companion object Launcher {

        /**
         * Only the stop is passed, and loadRoute later reads the route number from it; the stop's
         * path also becomes the first selected path.
         */
        fun launchWithStop(context: Context, stop: BusStopInfo) {
            val intent = Intent(context, RouteMapActivity::class.java)
            intent.putExtra("stop", stop)
            ActivityLauncher.launch(context, intent)
        }

        /**
         * No stop is attached, so the factory receives a null stop id and the first path of the
         * route is selected.
         */
        fun launch(context: Context, routeNumber: Int) {
            val intent = Intent(context, RouteMapActivity::class.java)

            intent.putExtra("routeKey", routeNumber)
            ActivityLauncher.launch(context, intent)
        }
    }

    /**
     * Null when the activity was started through launch(routeNumber).
     */
    private val stop: BusStopInfo?
            by lazy { intent.getParcelableExtra<BusStopInfo>("stop") }

    /**
     * The stop id and the two stop icon colours are read when the view model is first created,
     * inside this activity's context.
     */
    private val viewModel: PhoenixAccount by viewModels {
        RouteViewModelFactory(
            RouteRepository(),
            Features,
            stop?.stopId(),
            IconGenerator(this),
            ContextCompat.getColor(this, ColorIds.stopIconPrimary),
            ContextCompat.getColor(this, ColorIds.stopIconSecondary)
        )
    }

    private val pathTextView: TextView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(ResourceIds.pathText)
    }

    private var googleMap: GoogleMap? = null
    /**
     * Markers on the map for the current UI state, in the order they were added; positions in this
     * list are used as stop indexes by selectStop, moveCameraToStop and the automatic info window
     * in onCreate.
     */
    private var routeStops: List<Marker> = emptyList()
    /**
     * Every redraw removes these polylines from the map first, so segments never stack up.
     */
    private val routePolylines = mutableListOf<Polyline>()

    // Set once the user has touched the map or chosen a path; stops auto-selecting a marker.
    private var userInteracted = false
    /**
     * True until the first UI state arrives; only that state positions the camera.
     */
    private var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityRouteMap)

        viewModel.route().observe(this) { route ->
            ActivityUtil.setTitle(this, route.title())

            // The launching stop's path takes precedence over the first path. With no stop and an
            // empty path list, nothing is selected.
            val busNumber = stop?.pathId() ?: route.paths().getOrNull(0)?.id()
            busNumber?.also { viewModel.selectPath(it) }
        }

        viewModel.selectedPath().observe(this) { direction ->
            pathTextView.text = direction.name()
            // Shown again here because loadRoute hides it until a path is selected.
            pathTextView.visibility = View.VISIBLE
        }

        viewModel.segments().observe(this) { segments ->
            drawPolylines(segments)
        }

        viewModel.uiState().observe(this) { state ->
            updateMarkers(state.markers())

            if (initialLoad) {
                initialLoad = false

                // A state with an initial stop centres on that marker, and one without fits the
                // camera to all filtered stops.
                state.initialStopIndex()?.also { index -> moveCameraToStop(index) } ?: zoomToStops()
            }

            if (!userInteracted) {
                // Until the user interacts, each new state reopens the info window of the selected
                // stop, or of the default stop when none is selected.
                val index = viewModel.selectedStopIndex() ?: viewModel.defaultStopIndex()
                index ?: return@observe

                val marker = routeStops.getOrNull(index)
                marker ?: return@observe

                marker.showInfoWindow()
            }
        }

        pathTextView.setOnClickListener {
            val direction = viewModel.route().value ?: return@setOnClickListener

            // Names stay in route order, so the index chosen in the dialog maps straight back to
            // route.paths() in the result listener below.
            val paths = direction.paths().map { it.name() }
            val pathsArray = paths.toTypedArray<CharSequence>()

            val dialog = DialogBuilder.DialogBuilderStep("dialog_action_path_select")
                .items(pathsArray).build()

            showDialogSafely(this, dialog, "path_dialog")
        }

        // Any exception while finding the map fragment or requesting the map shows the map error
        // dialog. A missing fragment just skips getMapAsync.
        try {
            val mapFragment =
                supportFragmentManager.findFragmentById(ResourceIds.mapFragment) as SupportMapFragment?
            mapFragment?.getMapAsync(this)
        } catch (_: Exception) {
            DialogHelper.showMapError(this)
        }

        pathTextView.setBackgroundColor(ThemeColors(this).primaryColor())
        listenFragmentResult(supportFragmentManager, "dialog_action_path_select", this) { bundle ->
            val index = DialogBuilder.selectedIndex(bundle, 0)

            val direction = viewModel.route().value
            val pair = direction?.paths()?.getOrNull(index)

            pair?.also {
                userInteracted = true
                viewModel.selectPath(it.id())
            }
        }
    }

    /**
     * Location permission is checked right below before the my-location layer is turned on.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        if (LocationPermissions.hasLocationPermission(this)) {
            googleMap.isMyLocationEnabled = true
        }

        googleMap.setInfoWindowAdapter(StopInfoWindowAdapter())

        googleMap.uiSettings?.apply {
            setAllGesturesEnabled(true)
            isMapToolbarEnabled = false
            isMyLocationButtonEnabled = true
            isZoomControlsEnabled = true
            isTiltGesturesEnabled = true
        }

        // The view model gets the centre of the camera after each pan or zoom ends.
        googleMap.setOnCameraIdleListener {
            googleMap.cameraPosition?.also { position ->
                viewModel.updateCamera(position.target)
            }
        }

        googleMap.setOnMapClickListener {
            userInteracted = true
        }

        // Passes the clicked marker's position in routeStops to selectStop, which is -1 for a
        // marker not in that list.
        googleMap.setOnMarkerClickListener { marker ->
            val isSelected = marker.isInfoWindowShown

            // isInfoWindowShown is read before showInfoWindow() runs, so userInteracted takes the marker's value from before
            // this click.
            userInteracted = isSelected
            marker.showInfoWindow()

            val index = routeStops.indexOf(marker)
            viewModel.selectStop(index)

            // Returning false lets the map still run its default marker behaviour after this
            // listener.
            false
        }

        loadRoute()
    }

    /**
     * Takes the route number from the "routeKey" extra, or else from the launching stop. For
     * example, launchWithStop sets no "routeKey", so getIntExtra returns -1 and stop.routeKey() is
     * used. When both are missing the value stays -1 and no route is loaded.
     */
    private fun loadRoute() {
        pathTextView.visibility = View.GONE

        var routeNumber = intent.getIntExtra("routeKey", -1)

        if (routeNumber == -1) {
            routeNumber = stop?.routeKey() ?: -1
        }

        if (routeNumber != -1) {
            viewModel.loadRoute(routeNumber)
        }
    }

    override fun onResume() {
        super.onResume()

        // Sends a screen view event on every resume, not only the first.
        yi13nSendScreenView(TrackingScreen.RouteStopMap) {
            setScreen(TrackingEvent.RouteStopMap)
        }
    }

    /**
     * Returns while the map is not ready. Otherwise it draws one polyline per segment, 8 dp wide
     * converted to pixels, at z-index 0, in place of the old ones.
     */
    private fun drawPolylines(segments: List<RouteGeometry.RouteSegment>) {
        val googleMap = googleMap
        googleMap ?: return

        routePolylines.forEach { it.remove() }
        routePolylines.clear()

        val spacing = UnitsUtils.dpToPx(8)

        for (segment in segments) {
            val polylineOptions = PolylineOptions()
                .zIndex(0f)
                .width(spacing)
                .color(-0xff0001)

            polylineOptions.addAll(segment.points())

            routePolylines.add(googleMap.addPolyline(polylineOptions))
        }
    }

    /**
     * Removes every earlier marker and adds one per option; options for which addMarker returns
     * null are left out of routeStops.
     */
    private fun updateMarkers(options: List<MarkerOptions>) {
        val map = googleMap
        map ?: return

        for (marker in routeStops) {
            marker.remove()
        }

        routeStops = options.mapNotNull { option -> map.addMarker(option) }
    }

    /**
     * Fits the camera around the current state's stops that RouteFilter contains, with 36 pixels
     * of padding.
     */
    private fun zoomToStops() {
        val map = googleMap
        map ?: return

        val stopsBoundsBuilder = LatLngBounds.Builder()

        val userStops = viewModel.uiState().value?.markers()

        userStops
            ?.filter { RouteFilter.getInstance().contains(it.position) }
            ?.forEach { option ->
                stopsBoundsBuilder.include(option.position)
            }

        val bounds = stopsBoundsBuilder.build()
        val update = CameraUpdateFactory.newLatLngBounds(bounds, /* padding= */ 36)

        map.moveCamera(update)
    }

    /**
     * Centres on the marker at that index at zoom 18. It does nothing if the map is not ready or
     * no marker sits at that index.
     */
    private fun moveCameraToStop(index: Int) {
        val map = googleMap
        map ?: return

        val marker = routeStops.getOrNull(index)
        marker ?: return

        val position = CameraPosition.Builder()
            .target(marker.position)
            .zoom(18f)
            .build()

        val update = CameraUpdateFactory.newCameraPosition(position)
        map.moveCamera(update)
    }

    /**
     * The info window content is a single styled text view holding the marker's title.
     */
    private inner class StopInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        override fun getInfoContents(marker: Marker): View {
            val view = AppCompatTextView(this@RouteMapActivity)
            view.text = marker.title
            TextViewCompat.setTextAppearance(view, StyleIds.infoWindowText)
            return view
        }

        // Keeps the default window frame; only the contents are customized.
        override fun getInfoWindow(marker: Marker): Nothing? {
            return null
        }
    }
}
