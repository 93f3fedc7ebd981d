package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.ads.AdsController
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import common.Features
import permission.LocationPermissions
import model.TrainStation
import model.TrainTimetable
import reporting.Report.ReportCategory
import state.LocationState
import tracking.TrackingEvent
import tracking.TrackingScreen
import utils.ActivityLauncher
import util.ActivityUtil
import utils.Analytics
import util.DensityUtil
import util.launchCatching
import viewmodel.StationViewModel
import java.util.Date

/**
 * An activity to display a selectable list of stations, and a list of timetable information of the selected station.
 */
class StationTimetableActivity : BaseActivity() {
    companion object {
        /**
         * @param context Use when creating the launching [android.content.Intent]
         * @param latitude If provided, the activity will try to use this value only instead of updating device's location.
         * @param longitude If provided, the activity will try to use this value only instead of updating device's location.
         */
        fun start(context: Context, latitude: Double = 10000.0, longitude: Double = 10000.0) {
            val intent = Intent(context, StationTimetableActivity::class.java)
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
            ActivityLauncher.launch(context, intent)
        }
    }

    // 10000.0 marks a coordinate that was not passed in
    private val targetStationLocation: Location? by lazy {
        val lat = intent?.getDoubleExtra("latitude", 10000.0) ?: 10000.0
        val lon = intent?.getDoubleExtra("longitude", 10000.0) ?: 10000.0
        // If either coordinate is missing, both are dropped and the device location is used
        // instead.
        if (lat == 10000.0 || lon == 10000.0) return@lazy null
        Location("targetStationLocation").apply {
            latitude = lat
            longitude = lon
        }
    }
    private lateinit var userLocation: MutableState<LocationState>
    private val useLocationFeature = Features.isRailwayLocationEnabled()

    private val stationViewModel: StationViewModel by viewModels()
    private val bikeViewModel by viewModels<BikeViewModel> {
        BikeViewModel.Factory(adsController = AdsController(this, lifecycle))
    }

    private val trackingEvent = TrackingEvent.TrainScheduleV2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only ask for location when no station coordinates were passed in, since a passed-in
        // location is used instead.
        if (targetStationLocation == null) {
            ActivityUtil.requestPermissions(this) {
                lifecycleScope.launchCatching {
                    LocationPermissions.requestLocation(false, "railway", applicationContext)?.location?.let { location ->
                        userLocation.value = LocationState.Cached(location)
                    }
                }
            }
        }
        // The permission callback above writes userLocation, so it must not run before this
        // assignment.
        userLocation = mutableStateOf(initialLocationState())

        attachViewModel()
        fetchRailwayData()

        setContent {
            // The same fetchTimetable is passed for both timetable callbacks.
            StationTimetableScreen(useLocationFeature, userLocation, stationViewModel.stations().observeAsState(), ::fetchRailwayData, bikeViewModel.timetable().observeAsState(), ::fetchTimetable, ::fetchTimetable, ::onTimetableItemRowClicked)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen counts as another screen view.
        Analytics.sendScreenView(TrackingScreen.TrainScheduleV2) {
            trackEvent(trackingEvent)
        }
    }

    /**
     * Precedence: the passed-in station location, then the last known device location, else
     * unavailable with the current permission status.
     */
    private fun initialLocationState(): LocationState {
        val currentLocation = this.targetStationLocation
        val lastKnownLocation = LocationPermissions.lastKnownLocation
        return when {
            currentLocation != null -> {
                LocationState.Current(currentLocation)
            }
            lastKnownLocation != null -> {
                LocationState.Cached(lastKnownLocation)
            }
            else -> {
                LocationState.Unavailable(LocationPermissions.permissionStatus())
            }
        }
    }

    private fun attachViewModel() {
        stationViewModel.attach(this)
    }

    private fun fetchRailwayData() {
        stationViewModel.refresh()
        stationViewModel.reload()
    }

    private fun fetchTimetable(station: TrainStation) {
        bikeViewModel.clear()

        // One Date feeds both the formatted date and the epoch millis, so the two arguments always
        // describe the same instant.
        val now = Date()
        // The width is the screen width in dp minus 32; a 360 dp screen gives 328.
        bikeViewModel.loadTimetable(
            YI13NApi.dateFromNow.format(now),
            station.stationId(),
            now.time,
            ReportCategory.TrainTimetable,
            DensityUtil.screenWidthDp(this) - 32,
            100)
    }

    private fun onTimetableItemRowClicked(timetable: TrainTimetable) {
        TrainInfoActivity.start(this, timetable.trainId())
    }
}
