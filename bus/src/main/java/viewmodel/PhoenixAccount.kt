/*
 * Builds what the route map draws for one path of a route. loadRoute fills route from the
 * repository, and selectPath must come after it. selectPath picks the path, draws one line through
 * its stops and makes numbered markers. It does nothing while no route is loaded or when no path
 * has the id. The last camera target from updateCamera lets defaultStopIndex fall back to the stop
 * nearest the map's middle, and selectStop only records the index the screen reports.
 */
package viewmodel

import androidx.annotation.ColorInt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import common.Features
import geometry.RouteGeometry
import model.BusStopInfo
import repository.RouteMapData
import repository.RouteRepository

/** What the route map shows: a marker for each stop of the path, and the stop to show first. */
class RouteMapState(private val markers: List<MarkerOptions>, private val initialStopIndex: Int?) {
    fun markers(): List<MarkerOptions> = markers

    /**
     * Null when the stop the map was opened for is not on this path.
     */
    fun initialStopIndex(): Int? = initialStopIndex
}

/**
 * The route map's model: the route, the path picked, its line and its stops' markers, numbered in
 * order; the stop the map was opened for is in the primary colour, the others in the secondary.
 */
class PhoenixAccount(
    private val repository: RouteRepository,
    private val stopId: Int?,
    private val iconGenerator: IconGenerator,
    @ColorInt private val primaryColor: Int,
    @ColorInt private val secondaryColor: Int
) : ViewModel() {

    private val route = MutableLiveData<RouteMapData>()
    private val selectedPath = MutableLiveData<RouteMapData.Path>()
    private val segments = MutableLiveData<List<RouteGeometry.RouteSegment>>()
    private val uiState = MutableLiveData<RouteMapState>()
    private var selectedStopIndex: Int? = null
    private var cameraTarget: LatLng? = null

    fun route(): LiveData<RouteMapData> = route
    fun selectedPath(): LiveData<RouteMapData.Path> = selectedPath
    fun segments(): LiveData<List<RouteGeometry.RouteSegment>> = segments
    fun uiState(): LiveData<RouteMapState> = uiState

    fun loadRoute(routeKey: Int) {
        // A null result from the repository keeps any route already loaded.
        repository.loadRoute(routeKey)?.let { route.value = it }
    }

    fun selectPath(pathId: Int) {
        val data = route.value ?: return
        // selectedPath is set before the stops are read, because pathStops reads it. If the route
        // has no stops for this path, the line and markers keep the previous path's.
        selectedPath.value = data.paths().firstOrNull { it.id() == pathId } ?: return
        val stops = pathStops() ?: return
        // One segment joins the stops in straight lines, in path order.
        segments.value = listOf(RouteGeometry.RouteSegment(stops.map { it.position() }))
        uiState.value = RouteMapState(stops.mapIndexed { index, stop -> marker(index, stop) }, openedStopIndex())
    }

    fun selectStop(index: Int) {
        selectedStopIndex = index
    }

    fun selectedStopIndex(): Int? = selectedStopIndex

    /** The stop the map was opened for, else the stop nearest the middle of the map. */
    fun defaultStopIndex(): Int? {
        openedStopIndex()?.let { return it }
        val target = cameraTarget ?: return null
        val stops = pathStops() ?: return null
        // Returns null for a path with no stops, and a tie goes to the earlier stop.
        return stops.indices.minByOrNull { distance(stops[it].position(), target) }
    }

    fun updateCamera(target: LatLng) {
        cameraTarget = target
    }

    /**
     * indexOfFirst gives -1 when no stop has that id, and takeIf turns that into null.
     */
    private fun openedStopIndex(): Int? =
        pathStops()?.indexOfFirst { it.stopId == stopId }?.takeIf { it >= 0 }

    /** The stops of the path picked, in order, whose markers the map shows. */
    private fun pathStops(): List<BusStopInfo>? = selectedPath.value?.let { route.value?.stops(it.id()) }

    private fun marker(index: Int, stop: BusStopInfo): MarkerOptions {
        // The generator is shared by all markers, so its colour must be set right before makeIcon.
        // Labels count from 1, so the first stop shows "1".
        iconGenerator.setColor(if (stop.stopId == stopId) primaryColor else secondaryColor)
        return MarkerOptions()
            .position(stop.position())
            .title(stop.stopName)
            .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon((index + 1).toString())))
    }

    private fun BusStopInfo.position() = LatLng(latitude, longitude)

    /**
     * This is the squared difference in degrees, not metres. It only ranks stops, so the square
     * root is left out.
     */
    private fun distance(a: LatLng, b: LatLng): Double {
        val lat = a.latitude - b.latitude
        val lng = a.longitude - b.longitude
        return lat * lat + lng * lng
    }
}

/** Makes the route map's model with what it reads and draws with; the route map uses no feature switch. */
class RouteViewModelFactory(
    private val repository: RouteRepository,
    private val features: Features,
    private val stopId: Int?,
    private val iconGenerator: IconGenerator,
    @ColorInt private val primaryColor: Int,
    @ColorInt private val secondaryColor: Int
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PhoenixAccount(repository, stopId, iconGenerator, primaryColor, secondaryColor) as T
}
