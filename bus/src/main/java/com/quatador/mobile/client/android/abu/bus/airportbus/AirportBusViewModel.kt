/*
 * Builds the airport list once, on the IO dispatcher when the ViewModel is created, and publishes
 * it through uiState. Airport names and their "lat,lng" locations come from two string arrays that
 * must line up by index. Each airport's routes are found by scanning every stop in the bus
 * database and keeping those within the radius.
 */
package com.quatador.mobile.client.android.abu.bus.airportbus

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.R
import database.BusDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.BusRoute
import permission.LocationPermissions

/**
 * The airport buses: for each airport, the routes of the bus data with a stop within
 * [AIRPORT_RADIUS] metres of it. The initial tab is the airport nearest the device, else the first.
 */
class AirportBusViewModel(application: Application) : AndroidViewModel(application) {

    class Airport(val name: String, val latitude: Double, val longitude: Double, val routes: List<BusRoute>)

    class AirportBusState(val airports: List<Airport>, private val initialTab: Int) {
        fun initialTab(): Int = initialTab
    }

    private val state = MutableLiveData<AirportBusState>()

    init {
        // postValue because the work runs off the main thread; the job is cancelled with the
        // ViewModel's scope.
        viewModelScope.launch(Dispatchers.IO) { state.postValue(load(LocationPermissions.lastKnown())) }
    }

    fun uiState(): LiveData<AirportBusState> = state

    private fun load(device: Location?): AirportBusState {
        val app = getApplication<Application>()
        val names = app.resources.getStringArray(R.array.airport_names)
        // Each entry must hold at least two comma-separated numbers, e.g. "1.5,2.5" gives latitude
        // 1.5 and longitude 2.5; an entry with fewer parts fails the destructuring below.
        val points = app.resources.getStringArray(R.array.airport_locations).map { it.split(",").map(String::toDouble) }
        val airports = BusDatabaseHelper.openDatabase(app).use { db ->
            names.mapIndexed { i, name ->
                val (lat, lng) = points[i]
                // DISTINCT applies to route, latitude and longitude together, so a route comes
                // back once per stop position and the set removes the repeats.
                val keys = db.rawQuery("SELECT DISTINCT route_key, latitude, longitude FROM stop", null).use {
                    val keys = LinkedHashSet<Int>()
                    while (it.moveToNext()) {
                        if (distance(lat, lng, it.getDouble(1), it.getDouble(2)) <= AIRPORT_RADIUS) keys.add(it.getInt(0))
                    }
                    keys
                }
                // Keys with no route in the database are dropped, and the rest are ordered by
                // route name.
                Airport(name, lat, lng, keys.mapNotNull { BusDatabaseHelper.getRoute(db, it) }.sortedBy { it.routeName })
            }
        }
        val nearest = device?.let { d -> airports.indices.minByOrNull { distance(d.latitude, d.longitude, airports[it].latitude, airports[it].longitude) } }
        // No device location, or no airports, both fall back to tab 0.
        return AirportBusState(airports, nearest ?: 0)
    }

    companion object {
        /**
         * In metres, the unit Location.distanceBetween returns, so 10 km.
         */
        const val AIRPORT_RADIUS = 10000f

        fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float =
            FloatArray(1).also { Location.distanceBetween(lat1, lng1, lat2, lng2, it) }[0]
    }
}
