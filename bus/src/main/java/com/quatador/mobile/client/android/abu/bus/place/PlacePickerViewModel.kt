/*
 * Runs a nearby place search and delivers the outcome twice, to the caller's callback and to
 * searchResult, alongside a loading flag. Each PlaceApi.places entry becomes a Places Place built
 * from its id, name, position and address, wrapped as a PlaceItem.
 */
package com.quatador.mobile.client.android.abu.bus.place

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nearby.NearbySearchCallback
import network.PlaceApi
import search.SearchResults

/** The place picker's nearby search: the places the place server knows around a point. */
class PlacePickerViewModel : ViewModel() {
    /** A search's outcome, and whether it was the screen's first. */
    class SearchResult(val result: Result<SearchResults>, val isFirstSearch: Boolean)

    private val loadingLiveData = MutableLiveData(false)
    private val searchResultLiveData = MutableLiveData<SearchResult>()
    val loading: LiveData<Boolean> = loadingLiveData
    val searchResult: LiveData<SearchResult> = searchResultLiveData

    fun searchNearby(location: LatLng, first: Boolean, callback: NearbySearchCallback) {
        // Set before launching so loading shows at once. It is reset whatever the outcome.
        loadingLiveData.value = true
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Errors are kept as a failed Result instead of thrown, so loading is always
                // cleared.
                runCatching {
                    SearchResults(PlaceApi.places(location.latitude, location.longitude).map {
                        SearchResults.PlaceItem(Place.builder().setId(it.id).setName(it.name)
                            .setLatLng(LatLng(it.lat, it.lng)).setAddress(it.address).build())
                    })
                }
            }
            loadingLiveData.value = false
            // The callback receives the result before searchResult observers do.
            callback.onResult(result)
            // first is passed through unchanged next to the result.
            searchResultLiveData.value = SearchResult(result, first)
        }
    }
}
