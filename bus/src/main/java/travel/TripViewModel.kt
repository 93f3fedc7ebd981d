/*
 * Loads trip-bus lines on an IO thread and publishes them as a state that the screen observes
 * through liveState. load sets Loading at once on the calling thread, then posts either the parsed
 * regions or Failed.
 */
package travel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import config.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.TransitApi
import settings.Features

/** A trip-bus line: a bus route, its name, the cities it runs in and up to three pages about it. */
class Trip(
    val routeId: Int,
    val routeName: String,
    val name: String,
    val cities: String,
    val firstLink: String,
    val secondLink: String,
    val thirdLink: String
)

class TripRegion(val name: String, val trips: List<Trip>)

/** The trip-bus lines: loading, the regions with their lines, or the load failed. */
sealed class TripState {
    object Loading : TripState()
    class Loaded(val regions: List<TripRegion>) : TripState()
    object Failed : TripState()
}

/** The trip-bus lines by region, from the transit API's trip/lines in [environment]'s language. */
class TripViewModel(private val environment: Environment) : ViewModel() {
    /**
     * Starts as Loading, so observers see loading before load is first called.
     */
    private val state = MutableLiveData<TripState>(TripState.Loading)

    fun liveState(): LiveData<TripState> = state

    fun load() {
        // setValue must run on the main thread; the result below uses postValue because it comes
        // from the IO thread.
        state.value = TripState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            // Any error, whether from the network or from a missing or mistyped field in any line,
            // turns the whole result into Failed, and no partial list is kept.
            state.postValue(runCatching {
                val regions = TransitApi.get("trip/lines?lang=${environment.lang()}").getJSONArray("regions")
                TripState.Loaded((0 until regions.length()).map { i ->
                    val region = regions.getJSONObject(i)
                    val lines = region.getJSONArray("lines")
                    // Regions and lines keep the order of the response arrays.
                    TripRegion(region.getString("name"), (0 until lines.length()).map { j ->
                        val line = lines.getJSONObject(j)
                        Trip(line.getInt("routeId"), line.getString("routeName"), line.getString("name"),
                            line.getString("cities"), line.getString("firstLink"), line.getString("secondLink"),
                            line.getString("thirdLink"))
                    })
                })
            }.getOrElse { TripState.Failed })
        }
    }
}

/** Makes the trip screen's view model for the app's [environment]. */
class BusViewModelFactory(private val environment: Environment, private val features: Features) : ViewModelProvider.Factory {
    /**
     * Whatever class is asked for, it builds a TripViewModel, so the unchecked cast holds only
     * when that is the class requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T = TripViewModel(environment) as T
}
