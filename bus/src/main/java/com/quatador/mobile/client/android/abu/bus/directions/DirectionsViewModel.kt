/*
 * Holds the trip planner's state as StateFlows. The device position and the destination stop are
 * only stored, while plan turns two points and a departure time into plans. plan moves to Loading,
 * fetches directions on the IO dispatcher, and ends in Loaded or Failed, with any exception
 * caught. Each plan is built from the first leg of one directions route. Route details are looked
 * up in the local bus database, which stays open for the whole conversion.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.maps.model.TravelMode
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import database.BusDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mapping.MapElement
import model.BusRoute
import model.BusStopInfo
import network.PlaceApi

/** The trip planner: the device's position, a destination stop handed in, and the bus plans asked for. */
class DirectionsViewModel : ViewModel() {
    /** A bus plan: its duration, its steps described, the routes it rides and its parts for the map. */
    data class Plan(val summary: String, val steps: List<String>, val routes: List<BusRoute>, val elements: ArrayList<MapElement>)

    sealed class PlanState {
        object Idle : PlanState()
        object Loading : PlanState()
        data class Loaded(val plans: List<Plan>) : PlanState()
        data class Failed(val error: Throwable) : PlanState()
    }

    private val stateFlow = MutableStateFlow<PlanState>(PlanState.Idle)
    private val locationFlow = MutableStateFlow<Location?>(null)
    private val destinationFlow = MutableStateFlow<BusStopInfo?>(null)
    val state: StateFlow<PlanState> = stateFlow
    val location: StateFlow<Location?> = locationFlow
    val destination: StateFlow<BusStopInfo?> = destinationFlow

    fun onLocationUpdated(location: Location?) {
        locationFlow.value = location
    }

    fun setDestinationStop(stop: BusStopInfo?) {
        destinationFlow.value = stop
    }

    fun plan(from: LatLng, to: LatLng, departureMillis: Long) {
        // A new call overwrites the state with Loading at once. Earlier calls are not cancelled,
        // so whichever finishes last sets the final state.
        stateFlow.value = PlanState.Loading
        viewModelScope.launch {
            stateFlow.value = withContext(Dispatchers.IO) {
                runCatching {
                    // The API takes seconds: 90,500 ms is passed as 90, and the remainder is
                    // dropped.
                    plans(PlaceApi.directions(from.latitude, from.longitude, to.latitude, to.longitude, departureMillis / 1000))
                }
            }.fold({ PlanState.Loaded(it) }, { PlanState.Failed(it) })
        }
    }

    private fun plans(response: DirectionResponse): List<Plan> =
        BusDatabaseHelper.openDatabase(BaseApplication.instance).use { db ->
            response.routes.orEmpty().mapNotNull { it.legs?.firstOrNull() }.map { leg ->
                val steps = leg.steps.orEmpty()
                val routes = ArrayList<BusRoute>()
                val elements = ArrayList<MapElement>()
                // The leg's start point is placed first, labelled with its start address. A leg
                // with no steps gets neither a start nor an end marker.
                steps.firstOrNull()?.startLocation?.let { elements.add(MapElement(0, it.lat, it.lng, leg.startAddress)) }
                steps.forEach { step ->
                    val points = step.polyline?.decodePath().orEmpty().map { LatLng(it.lat, it.lng) }
                    val transit = step.travelMode == TravelMode.TRANSIT
                    // Every step adds its decoded path, with 2 as the first argument for a transit
                    // step and 1 otherwise; the point markers use 0.
                    elements.add(MapElement(if (transit) 2 else 1, 0.0, 0.0, "", points))
                    val line = step.transitDetails?.line?.lineName
                    if (transit && line != null) {
                        // Only the first route in the database with that name is used. A line that
                        // is not found adds no route but still gets its boarding marker.
                        BusDatabaseHelper.findRoutes(db, "name", line).firstOrNull()?.let { route ->
                            // The path whose name (the bus's headsign) the step's instructions give.
                            val path = route.pathNames.entries.firstOrNull { step.htmlInstructions.contains(it.value) }
                            // With path names {0: A, 1: B} and instructions that mention B,
                            // directionId becomes 1. With no match, it takes the first key, and
                            // with no paths it is 0.
                            routes.add(route.copy(directionId = path?.key ?: route.pathNames.keys.firstOrNull() ?: 0))
                        }
                        step.startLocation?.let {
                            elements.add(MapElement(0, it.lat, it.lng, "$line ${step.transitDetails.departureStop?.name.orEmpty()}"))
                        }
                    }
                }
                steps.lastOrNull()?.endLocation?.let { elements.add(MapElement(0, it.lat, it.lng, leg.endAddress)) }
                // A missing duration gives an empty summary, and each step's text ends with its
                // own duration in parentheses.
                Plan(
                    leg.duration?.humanReadable.orEmpty(),
                    steps.map { "${it.htmlInstructions} (${it.duration?.humanReadable.orEmpty()})" },
                    routes,
                    elements,
                )
            }
        }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DirectionsViewModel() as T
    }
}
