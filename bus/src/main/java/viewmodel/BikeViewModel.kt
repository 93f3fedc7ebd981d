/*
 * Finds the stop places around the device and keeps the screen state for them. updateLocation
 * stores the position and calls load, which fetches places and estimates off the main thread into
 * found. publish then filters found by the primary filter's radius and sorts it, so a filter
 * change republishes without a new fetch. uiState stays WaitingForLocation until a position
 * arrives, and filter changes publish nothing before then. When registered as a lifecycle observer
 * with backgroundScanning set, it reloads in a loop between resume and pause.
 */
package viewmodel

import android.location.Location
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import estimation.Estimate
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BusStopInfo
import network.PlaceApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The nearby stops: the places (stops of one name) around the device's position within the
 * primary filter's distance, ordered by the secondary filter, each with its routes' next buses.
 * [estimationNBus] shows how many buses are coming beside the abbreviated estimate;
 * [backgroundScanning] refreshes the estimates every [REFRESH_MS] while the screen is resumed;
 * [estimationStyle] 1 shows the arrival's clock time instead of the minutes; [placeholder] stands for
 * an estimate not known.
 */
class BikeViewModel(
    private val estimationNBus: Boolean,
    private val backgroundScanning: Boolean,
    private val estimationStyle: Int,
    private val placeholder: String,
    private val formatter: (Estimate, Boolean) -> String,
) : ViewModel(), DefaultLifecycleObserver {
    /**
     * The radius in metres for each filter. The default is Far, so 500 m applies until the user
     * picks another.
     */
    enum class PrimaryFilter(val metres: Int) { Near(200), Walk(300), Far(500) }

    enum class SecondaryFilter { Distance, Name }

    /** A route's stop at a place, with its next bus as text. */
    data class NearbyStop(val stop: BusStopInfo, val routeName: String, val pathName: String, val estimate: String)

    /** Stops of one name near the device, at their mean position, [distance] metres away. */
    data class NearbyLocation(
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val distance: Int,
        val stops: ImmutableList<NearbyStop>,
    )

    /**
     * Failed replaces any Loaded list. Once a position exists, the next successful load or filter
     * change publishes Loaded again from found.
     */
    sealed class UiState {
        object WaitingForLocation : UiState()
        data class Loaded(val locations: ImmutableList<NearbyLocation>) : UiState()
        data class Failed(val error: Throwable) : UiState()
    }

    private val loading = MutableLiveData(true)
    private val primary = MutableLiveData(PrimaryFilter.Far)
    private val secondary = MutableLiveData(SecondaryFilter.Distance)
    /**
     * Only updateLocation sets this, and always to true, so it stays false until the first
     * position.
     */
    private val primaryEnabled = MutableLiveData(false)
    private val state = MutableLiveData<UiState>(UiState.WaitingForLocation)
    val isLoading: LiveData<Boolean> = loading
    val primaryFilter: LiveData<PrimaryFilter> = primary
    val secondaryFilter: LiveData<SecondaryFilter> = secondary
    val isPrimaryFilterEnabled: LiveData<Boolean> = primaryEnabled
    val uiState: LiveData<UiState> = state

    private var location: Location? = null
    /**
     * The last successful fetch, unfiltered and unsorted. A failed load leaves it as it was.
     */
    private var found: List<NearbyLocation> = emptyList()
    private var refresh: Job? = null

    fun selectPrimaryFilter(filter: PrimaryFilter) {
        primary.value = filter
        publish()
    }

    fun selectSecondaryFilter(filter: SecondaryFilter) {
        secondary.value = filter
        publish()
    }

    fun onLocationRequestFinished() {
        loading.value = false
    }

    fun showLocationError(error: Throwable) {
        state.value = UiState.Failed(error)
    }

    fun updateLocation(location: Location) {
        this.location = location
        primaryEnabled.value = true
        load()
    }

    override fun onResume(owner: LifecycleOwner) {
        if (backgroundScanning) {
            // Each resume starts a new loop, and onPause cancels it. Because the delay comes
            // before load, the first refresh comes 30 s after resume.
            refresh = viewModelScope.launch {
                while (isActive) {
                    delay(REFRESH_MS)
                    load()
                }
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        refresh?.cancel()
    }

    private fun load() {
        // Without a position there is nothing to fetch, and loading keeps its value.
        val here = location ?: return
        loading.value = true
        viewModelScope.launch {
            // runCatching runs inside the IO context, so a network or database exception becomes a
            // failed Result instead of escaping the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { nearby(here) } }
            // Runs back on viewModelScope's main dispatcher, so setting the LiveData values
            // directly is allowed.
            loading.value = false
            result.onSuccess {
                found = it
                publish()
            }.onFailure { state.value = UiState.Failed(it) }
        }
    }

    private fun nearby(here: Location): List<NearbyLocation> {
        val places = PlaceApi.nearby(here.latitude, here.longitude)
        // The stops of all places are flattened so that their estimates come from one fetch, which
        // is skipped when no stops were found.
        val stops = places.flatMap { place -> place.stops.map { BusStopInfo(it.routeKey, it.stopId, it.stopName, it.lat, it.lon, null, it.pathId) } }
        val estimates = if (stops.isEmpty()) emptyMap() else
            Estimate.fetchStops(stops).associateBy { Triple(it.routeKey, it.pathId, it.stopId) }
        // One array is reused for every place. distanceBetween writes metres into distance[0],
        // which must be read before the next call overwrites it.
        val distance = FloatArray(1)
        return places.map { place ->
            Location.distanceBetween(here.latitude, here.longitude, place.lat, place.lon, distance)
            // toInt truncates, so 199.8 m becomes 199. That value is what publish compares with
            // the filter radius.
            NearbyLocation(place.name, place.lat, place.lon, distance[0].toInt(), place.stops.map {
                // A stop with no matching estimate shows placeholder.
                val estimate = estimates[Triple(it.routeKey, it.pathId, it.stopId)]
                NearbyStop(BusStopInfo(it.routeKey, it.stopId, it.stopName, it.lat, it.lon, null, it.pathId),
                    it.routeName, it.pathName, estimate?.let { text(it) } ?: placeholder)
            }.toImmutableList())
        }
    }

    private fun text(estimate: Estimate): String = when {
        // Clock style adds the estimate to the current time: 90 s at 10:00:00 shows "10:01". A
        // negative estimate falls through to the formatter cases.
        estimationStyle == 1 && estimate.seconds >= 0 ->
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis() + estimate.seconds * 1000L))
        // Appends the number of buses coming: with two buses, the formatter's text is followed by
        // " ×2".
        estimationNBus -> formatter(estimate, true) + " ×" + estimate.buses.size
        else -> formatter(estimate, false)
    }

    /** The places found, within the primary filter's distance, in the secondary filter's order. */
    private fun publish() {
        // Before the first position there is nothing to show, and WaitingForLocation or Failed
        // stays in place.
        if (location == null) return
        val metres = primary.value?.metres ?: PrimaryFilter.Far.metres
        // The comparison is inclusive, so a place exactly 200 m away is shown under Near.
        val near = found.filter { it.distance <= metres }
        state.value = UiState.Loaded(
            (if (secondary.value == SecondaryFilter.Name) near.sortedBy { it.name } else near.sortedBy { it.distance }).toImmutableList()
        )
    }

    class Factory(
        private val estimationNBus: Boolean,
        private val backgroundScanning: Boolean,
        private val estimationStyle: Int,
        private val placeholder: String,
        private val formatter: (Estimate, Boolean) -> String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BikeViewModel(estimationNBus, backgroundScanning, estimationStyle, placeholder, formatter) as T
    }

    companion object {
        /**
         * The pause between background reloads, in milliseconds.
         */
        const val REFRESH_MS = 30_000L
    }
}
