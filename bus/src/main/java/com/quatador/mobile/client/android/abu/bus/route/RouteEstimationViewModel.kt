package com.quatador.mobile.client.android.abu.bus.route

import android.location.Location
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import busdata.BusRoute
import busdata.BusStopInfo
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import database.BusDatabaseHelper
import direction.DirectionDetector
import estimation.Estimate
import estimation.StopEstimation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import repository.RouteRepository
import stoplist.StopTracker

/**
 * The route screen's model: the route with its directions from the bus data, each direction's
 * stops with their estimates, the time of the last estimate load, and whether the route is a
 * favourite. The estimates come from the API server (Estimate.fetchRoute), off the main thread; a
 * stop it gives none for shows with no buses coming.
 */
class RouteEstimationViewModel(
    private val routeKey: Int,
    private val repository: RouteRepository
) : ViewModel(), DefaultLifecycleObserver {

    val routeInfoLiveData = MutableLiveData<Result<BusRoute>>()
    val stopsLiveData = MutableLiveData<List<LiveData<List<StopEstimation>>>>()
    val counterLiveData = MutableLiveData<Long>()
    val messageLiveData = MutableLiveData<DirectionDetector.State>()
    val favoriteLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<Throwable>()

    private var estimations: List<MutableLiveData<List<StopEstimation>>> = emptyList()

    /** Loads the route and its favourite state, then its estimates. */
    fun start() {
        val data = repository.loadRoute(routeKey)
        if (data == null) {
            routeInfoLiveData.value = Result.failure(NoSuchElementException("No route $routeKey"))
            return
        }
        val route = BusRoute.from(data)
        routeInfoLiveData.value = Result.success(route)
        favoriteLiveData.value = BusDatabaseHelper.openDatabase(BaseApplication.instance).use {
            BusDatabaseHelper.isFavoriteRoute(it, routeKey)
        }
        if (route.getStops().isEmpty()) return
        estimations = route.getStops().map { MutableLiveData<List<StopEstimation>>() }
        stopsLiveData.value = estimations
        refresh(true)
    }

    /** Loads the estimates again; a failed load is reported when [force] is set. */
    fun refresh(force: Boolean = false) {
        val route = routeInfoLiveData.value?.getOrNull() ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { loadEstimates(route) }
            route.getStops().forEachIndexed { index, direction ->
                val estimates = result.getOrNull()?.get(direction.getPathId())
                estimations.getOrNull(index)?.value = direction.getStops().map { stop ->
                    val estimate = estimates?.get(stop.stopId)
                    StopEstimation(stop, estimate?.buses.orEmpty().map { StopTracker(it) }, estimate)
                }
            }
            counterLiveData.value = System.currentTimeMillis()
            val error = result.exceptionOrNull()
            if (error != null && force) {
                errorLiveData.value = error
            }
        }
    }

    /**
     * Adds the route to the favourites, or removes it, with [stop] in the favourite stop group
     * [groupName]; [callback] gets the new state.
     */
    fun favorite(routeKey: Int, groupName: String, stop: BusStopInfo?, callback: (Result<Boolean>) -> Unit) {
        val result = runCatching {
            BusDatabaseHelper.openDatabase(BaseApplication.instance).use {
                val favorite = !BusDatabaseHelper.isFavoriteRoute(it, routeKey)
                BusDatabaseHelper.setFavoriteRoute(it, routeKey, favorite)
                if (stop != null) BusDatabaseHelper.setFavoriteStop(it, BusDatabaseHelper.findOrAddStopGroup(it, groupName), stop, favorite)
                favorite
            }
        }
        result.getOrNull()?.let { favoriteLiveData.value = it }
        callback(result)
    }

    /**
     * Tells where [position] stands to the stops of the path [pathId]: by the stop of this path
     * ("stay"), of another path of the route ("cross"), of both, or of none.
     */
    fun moveTo(position: LatLng, routeKey: Int, pathId: Int) {
        val route = routeInfoLiveData.value?.getOrNull()?.takeIf { it.getRouteKey() == routeKey } ?: return
        val same = route.getStops().filter { it.getPathId() == pathId }.flatMap { it.getStops() }.firstOrNull { isNear(position, it) }
        val other = route.getStops().filter { it.getPathId() != pathId }.flatMap { it.getStops() }.firstOrNull { isNear(position, it) }
        messageLiveData.value = when {
            same != null && other != null ->
                if (same.stopId == other.stopId) DirectionDetector.State.TwoSameStopsStay else DirectionDetector.State.TwoDiffStopsStay
            same != null -> DirectionDetector.State.OneStopStay
            other != null -> DirectionDetector.State.OneStopCross
            else -> DirectionDetector.State.NoStopAround
        }
    }

    private fun isNear(position: LatLng, stop: BusStopInfo): Boolean {
        val distance = FloatArray(1)
        Location.distanceBetween(position.latitude, position.longitude, stop.latitude, stop.longitude, distance)
        return distance[0] <= NEAR_METERS
    }

    /** The estimate of each stop of the route, by path id and stop id. */
    private fun loadEstimates(route: BusRoute): Result<Map<Int, Map<Int, Estimate>>> = runCatching {
        Estimate.fetchRoute(route.getRouteKey()).groupBy { it.pathId }.mapValues { (_, estimates) -> estimates.associateBy { it.stopId } }
    }

    class Factory(
        private val routeKey: Int,
        stopColorKey: Any?,
        directionDetector: DirectionDetector,
        private val repository: RouteRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RouteEstimationViewModel(routeKey, repository) as T
    }

    companion object {
        private const val NEAR_METERS = 50f
    }
}
