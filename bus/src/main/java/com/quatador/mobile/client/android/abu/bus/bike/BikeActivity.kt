/*
 * Shows a bike-sharing map centred on a coordinate passed in the launch intent, or else on the
 * last known device location, or else on a default location. onCreate builds Compose state for the
 * user position and permission flag, creates the marker helper with the view model's current map
 * style, and passes the view model's streams and the UI callbacks to BikeScreen. onResume logs the
 * screen, refreshes the user location when no target was passed, and re-reads the permission. The
 * lifecycle always runs onCreate before onResume, so the lateinit state is set before onResume
 * uses it.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.model.LatLng
import marker.MarkerUtil
import settings.Features
import settings.Theme
import util.ActivityUtil
import utils.Analytics
import tracking.TrackingEvent
import tracking.TrackingScreen
import kotlinx.coroutines.launch
import permission.LocationPermissions
import base.BaseActivity

class BikeActivity : BaseActivity() {

    private lateinit var userLocation: MutableState<LatLng>
    private lateinit var hasLocationPermission: MutableState<Boolean>

    /**
     * The factory runs on first access in onCreate and is given the same start location used for
     * the initial map position.
     */
    private val viewModel: BikeViewModel by viewModels {
        BikeViewModel.Factory(resolveLocation(), Theme(this))
    }

    // A coordinate extra of -1.0 is treated as missing.
    private val targetLocation: Location? by lazy {
        // Both coordinates must be present. An intent with only key_latitude gives a null
        // longitude, so the whole target is null.
        val targetLatitude: Double? = intent?.getDoubleExtra("key_latitude", -1.0).takeIf {
            it != -1.0
        }
        val targetLongitude: Double? = intent?.getDoubleExtra("key_longitude", -1.0).takeIf {
            it != -1.0
        }

        if (targetLatitude != null && targetLongitude != null) {
            Location("targetStationLocation").apply {
                latitude = targetLatitude
                longitude = targetLongitude
            }
        } else {
            null
        }
    }

    private val isLocationEnabled: Boolean = Features.isLocationEnabled()

    private lateinit var markerUtil: MarkerUtil

    /**
     * The fallback order is: intent target first, then the cached device fix, then the default
     * location.
     */
    private fun resolveLocation(): Location =
        targetLocation ?: LocationPermissions.lastKnownLocation() ?: LocationPermissions.defaultLocation()

    private fun updateUserLocation() {
        // When a target was passed, no refresh runs, so the map stays on the requested station
        // area. A null result leaves both the view model and the map state unchanged.
        if(targetLocation == null) lifecycleScope.launch {
            LocationPermissions.requestLocation(
                ignoreCache = false,
                requester = "bike",
                context = applicationContext
            )?.location?.let { location ->
                viewModel.updateUserLocation(location)
                // Writing this Compose state moves the map's user position without rebuilding the
                // activity.
                userLocation.value = LatLng(location.latitude, location.longitude)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The location prompt is skipped when the caller already supplied a target coordinate.
        if (targetLocation == null) ActivityUtil.requestLocation(this)

        val location = resolveLocation()

        userLocation = mutableStateOf(LatLng(location.latitude, location.longitude))
        hasLocationPermission = mutableStateOf(LocationPermissions.hasLocationPermission(this))

        // Only the starting style is given here; later style changes reach the helper through
        // onStyleSelected.
        markerUtil = MarkerUtil(this, isLocationEnabled, viewModel.mapStyle.value)

        setContent {
            // A null station in updateSelectedStation is sent to the view model as id -1. Changing
            // the selection clears cached marker icons, so they are rebuilt with the new selected
            // state.
            BikeScreen(
                userLocation = userLocation,
                hasLocationPermission = hasLocationPermission,
                selectedStationId = viewModel.selectedStation.observeAsState(),
                isLocationEnabled = isLocationEnabled,
                stationIcon = { station, isSelected ->
                    markerUtil.markerFor(station, isSelected)
                },
                stationLegend = viewModel.stations.collectAsStateWithLifecycle(),
                mapStyle = viewModel.mapStyle.collectAsStateWithLifecycle(),
                onWidthCalculated = { size ->
                    markerUtil.setWidth(size.width)
                },
                onItemSelected = {
                    viewModel.selectItem(it)
                    markerUtil.clear()
                },
                onStyleSelected = {
                    viewModel.selectStyle(it)
                    markerUtil.updateStyle(it)
                },
                deselectItem = {
                    viewModel.clearSelection()
                },
                updateSelectedStation = {
                    viewModel.updateSelectedStation(
                        it?.id ?: -1
                    )
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the cached marker icons when the activity goes away.
        markerUtil.clear()
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackScreen(TrackingScreen.BikeSharing) {
            event(TrackingEvent.BikeSharing)
        }
        updateUserLocation()
        // Permission can change while the screen is in the background, for example in system
        // settings, so it is checked again on every resume.
        hasLocationPermission.value = LocationPermissions.hasLocationPermission(this)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        fun startWithLocation(context: Context, latitude: Double, longitude: Double) {
            val intent = createIntent(context)
            // These keys must match the ones read by targetLocation.
            intent.putExtra("key_latitude", latitude)
            intent.putExtra("key_longitude", longitude)
            context.startActivity(intent)
        }

        private fun createIntent(context: Context): Intent {
            return Intent(context, BikeActivity::class.java)
        }
    }
}
