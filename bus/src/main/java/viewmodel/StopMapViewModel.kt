/*
 * Queries the stop places inside the map's visible bounds off the main thread and publishes them
 * to stops. Each updateBounds call launches its own query and sets stops when that query ends.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLngBounds
import data.StopData
import database.BusDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The stops of the stop map: those of the bus database within the bounds last asked, one per name. */
class StopMapViewModel(application: Application) : AndroidViewModel(application) {
    private val stopsLiveData = MutableLiveData<List<StopData>>()
    val stops: LiveData<List<StopData>> = stopsLiveData

    fun updateBounds(bounds: LatLngBounds) {
        viewModelScope.launch {
            stopsLiveData.value = withContext(Dispatchers.IO) {
                // use closes the database once the query returns, or if it throws.
                BusDatabaseHelper.openDatabase(getApplication()).use {
                    // The four arguments fill the placeholders in order: south and north latitude,
                    // then west and east longitude, all passed as text.
                    BusDatabaseHelper.findStopPlaces(
                        it, "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?",
                        arrayOf(bounds.southwest.latitude, bounds.northeast.latitude, bounds.southwest.longitude,
                            bounds.northeast.longitude).map { it.toString() }.toTypedArray(),
                    )
                }
            }
        }
    }
}
