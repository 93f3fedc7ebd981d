/*
 * Turns a route from the API into the app's BusRoute and its map segments for the bus track
 * screen. loadRoute fetches on viewModelScope, then sets route and segments one after the other on
 * the main thread. Observers can therefore see the new route before its segments. Null lists in
 * the response count as empty.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch
import logging.AppLogger
import model.BusRoute
import model.BusStopInfo
import services.AppServices

/** A route as the API server sends it: its directions with their stops, and its line in pieces. */
data class RouteLine(val id: Int, val name: String, val directions: List<Direction>?, val segments: List<Line>?) {
    data class Direction(val id: Int, val name: String, val stops: List<Stop>?)

    data class Stop(val id: Int, val name: String, val lat: Double, val lon: Double)

    /** Points of the line, each [latitude, longitude]. */
    data class Line(val points: List<List<Double>>?)
}

/** A piece of a route's line on the map. */
data class Segment(val points: List<LatLng>)

/** The route of the bus that the bus track screen follows, with its line. */
class BusTrackViewModel : ViewModel() {
    private val routeData = MutableLiveData<BusRoute>()
    private val segmentData = MutableLiveData<List<Segment>>()

    val route: LiveData<BusRoute> get() = routeData
    val segments: LiveData<List<Segment>> get() = segmentData

    /** Fetches the route [id] with names in [lang]; a failure leaves both as they were. */
    fun loadRoute(id: Int, lang: String) {
        viewModelScope.launch {
            // Any exception from the call, such as a network failure, ends in onFailure and is
            // only logged.
            runCatching { AppServices.getInstance().getApi().route(id, lang) }
                .onSuccess { line ->
                    val directions = line.directions.orEmpty()
                    // The route id fills both of the first two arguments. pathNames maps each
                    // direction's id to its name.
                    routeData.value = BusRoute(
                        line.id, line.id, line.name,
                        pathNames = directions.associate { it.id to it.name },
                        stops = directions.flatMap { direction ->
                            direction.stops.orEmpty().map {
                                // The direction id goes in the place where BikeViewModel passes a
                                // stop's path id, so stops of all directions share one list and
                                // are told apart by it.
                                BusStopInfo(line.id, it.id, it.name, it.lat, it.lon, null, direction.id)
                            }
                        }
                    )
                    // Each point's first number is the latitude and the second the longitude. A
                    // segment whose points are null becomes an empty segment.
                    segmentData.value = line.segments.orEmpty().map { segment ->
                        Segment(segment.points.orEmpty().map { LatLng(it[0], it[1]) })
                    }
                }
                .onFailure { AppLogger.log("route $id: $it") }
        }
    }
}
