/*
 * Backs the place search with two StateFlows, suggestions and matching routes, both filled by
 * search. search cancels any earlier run and sets Loading. Then, on the IO dispatcher, it either
 * reads the stored history or queries the local bus database and PlaceApi autocomplete. History is
 * kept in private shared preferences as a JSON list written by recordSelection. lastQuery and
 * lastLocation let retry repeat the last search.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.POIData
import database.BusDatabaseHelper
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BusRoute
import network.PlaceApi

/**
 * The place search: for a query, the bus stops of that name, the suggestion service's places and
 * addresses, and the routes of that name; for no query, the places picked before, newest first.
 */
class ReportProcessor(application: Application) : AndroidViewModel(application) {
    sealed class SuggestionState {
        object Loading : SuggestionState()
        data class Loaded(val suggestions: ImmutableList<PlaceSuggestion>) : SuggestionState()
        data class Failed(val error: Throwable) : SuggestionState()
    }

    /**
     * Starts as an empty Loaded list, not Loading, so nothing spins before the first search.
     */
    private val suggestions = MutableStateFlow<SuggestionState>(SuggestionState.Loaded(persistentListOf()))
    private val routes = MutableStateFlow<ImmutableList<BusRoute>>(persistentListOf())
    private val history = application.getSharedPreferences("place_search", Context.MODE_PRIVATE)
    private val gson = Gson()
    private var job: Job? = null
    private var lastQuery = ""
    /**
     * Stored for retry. The starting 0,0 is used only if retry comes before any search.
     */
    private var lastLocation = LatLng(0.0, 0.0)

    fun suggestionsFlow(): StateFlow<SuggestionState> = suggestions

    fun routesFlow(): StateFlow<ImmutableList<BusRoute>> = routes

    fun search(query: String, location: LatLng) {
        lastQuery = query
        lastLocation = location
        // Cancelling the older job stops a slow earlier search from overwriting a newer one's
        // results.
        job?.cancel()
        suggestions.value = SuggestionState.Loading
        job = viewModelScope.launch {
            // The query is trimmed, so a query of spaces alone counts as empty and shows the
            // history.
            val text = query.trim()
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    if (text.isEmpty()) {
                        // History has no routes, so the route list is emptied.
                        recent() to emptyList()
                    } else {
                        // Stops match by name substring with LIKE, so the query Main finds a stop
                        // named Main St. The autocomplete request runs while the database is open.
                        BusDatabaseHelper.openDatabase(getApplication()).use { db ->
                            val stops = BusDatabaseHelper.findStopPlaces(db, "name LIKE ?", arrayOf("%$text%"))
                                .map { POIData(it.name, it.longitude, it.latitude, "", POIData.Type.TYPE_STOP) }
                            // Stops come first, and a place whose name equals a stop's name is
                            // dropped. A stop and a place both named Central therefore give one
                            // entry.
                            val places = PlaceApi.autocomplete(text, location.latitude, location.longitude).toPOIResult().result
                            (stops + places.filter { place -> stops.none { it.name == place.name } }) to
                                BusDatabaseHelper.findRoutes(db, "name", "%$text%")
                        }
                    }
                }
            }
            // Suggestions and routes are both replaced only on success.
            result.onSuccess { (places, found) ->
                suggestions.value = SuggestionState.Loaded(places.map { PlaceSuggestion.of(it) }.toImmutableList())
                routes.value = found.toImmutableList()
            }.onFailure {
                // A failure leaves the previous route list in place and shows Failed until retry,
                // dismiss or a new search.
                suggestions.value = SuggestionState.Failed(it)
            }
        }
    }

    /** Remembers the picked place for the suggestions shown before a query is typed. */
    fun recordSelection(place: POIData) {
        // Moves the place to the front, drops an older entry with the same id, then keeps at most
        // MAX_HISTORY. An entry already third comes first without being duplicated.
        val places = listOf(place) + recent().filter { it.id() != place.id() }
        history.edit().putString(KEY_HISTORY, gson.toJson(places.take(MAX_HISTORY))).apply()
    }

    fun clearSearch() {
        // Resets to the same empty state as at start, not to Loading.
        suggestions.value = SuggestionState.Loaded(persistentListOf())
        routes.value = persistentListOf()
    }

    fun retry() = search(lastQuery, lastLocation)

    /** Stops a search under way and drops its error. */
    fun dismiss() {
        // Cancelling before clearing keeps a running search from refilling the lists afterwards.
        job?.cancel()
        clearSearch()
    }

    /**
     * A missing value yields an empty list. Inside search, a Gson parse error is caught and shown
     * as Failed.
     */
    private fun recent(): List<POIData> =
        history.getString(KEY_HISTORY, null)?.let { gson.fromJson<List<POIData>>(it, object : TypeToken<List<POIData>>() {}.type) }
            ?: emptyList()

    companion object {
        private const val KEY_HISTORY = "history"
        private const val MAX_HISTORY = 10
    }
}
