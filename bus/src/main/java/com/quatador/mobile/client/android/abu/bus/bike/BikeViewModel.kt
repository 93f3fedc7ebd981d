/*
 * Loads bike-share stations near a position from the transit API off the main thread and exposes
 * them as a StateFlow, alongside the marker style and the selected station id. The style starts
 * from the theme, and every change is written back to it, so the choice outlives this view model.
 * The selection is a LiveData holding a station id, or null when none is selected. The station
 * list and the selection are independent, so a reload does not clear a selected id.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import network.TransitApi
import settings.Theme

/** A bike-share station: its docks, the bikes parked there now, and its distance from the point asked. */
data class BikeStation(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val docks: Int,
    val bikes: Int,
    val open: Boolean,
    val distance: Long
) {
    /**
     * Counts the docks that have no bike in them: 20 docks with 13 bikes gives 7.
     */
    val freeDocks: Int get() = docks - bikes
}

/** What the station markers count: the bikes to rent, or the free docks to return one to. */
enum class BikeStyle { Bikes, Docks }

/**
 * The bike stations near a position (the transit API's bike/stations), the marker style (kept in
 * [theme]) and the station picked on the map or in the legend.
 */
class BikeViewModel(location: Location, private val theme: Theme) : ViewModel() {
    private val stationList = MutableStateFlow<List<BikeStation>>(emptyList())
    private val style = MutableStateFlow(theme.bikeStyle())
    private val selected = MutableLiveData<Int?>(null)

    val stations: StateFlow<List<BikeStation>> = stationList
    val mapStyle: StateFlow<BikeStyle> = style
    val selectedStation: LiveData<Int?> = selected

    init {
        updateUserLocation(location)
    }

    /** Loads the stations near [location]; a failed load keeps the ones shown. */
    fun updateUserLocation(location: Location) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // runCatching catches any failure here, whether from the network, a missing JSON
                // key or a wrong type, so the previous list stays. One bad station entry discards
                // the whole response.
                val array = TransitApi.get("bike/stations?lat=${location.latitude}&lon=${location.longitude}").getJSONArray("stations")
                (0 until array.length()).map { i ->
                    val s = array.getJSONObject(i)
                    BikeStation(s.getInt("id"), s.getString("name"), s.getDouble("lat"), s.getDouble("lon"),
                        s.getInt("docks"), s.getInt("bikes"), s.getBoolean("open"), s.getLong("distance"))
                }
            }.onSuccess { stationList.value = it }
        }
    }

    fun selectItem(station: BikeStation) {
        selected.value = station.id
    }

    fun selectStyle(bikeStyle: BikeStyle) {
        style.value = bikeStyle
        theme.setBikeStyle(bikeStyle)
    }

    fun clearSelection() {
        selected.value = null
    }

    /** Selects the station of [id]; -1 selects none. */
    fun updateSelectedStation(id: Int) {
        // -1 becomes null, which is the same state that clearSelection sets. Any other id is
        // stored as it is, even one that is not in the list.
        selected.value = id.takeIf { it != -1 }
    }

    class Factory(private val location: Location, private val theme: Theme) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = BikeViewModel(location, theme) as T
    }
}
