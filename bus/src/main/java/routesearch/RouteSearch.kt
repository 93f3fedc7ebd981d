/*
 * Runs the route search screen's searches against the local bus database and keeps the results in
 * LiveData. RouteSearchViewModel.search turns the text and the key action into a name or
 * description pattern through findRoutes. It remembers both for refresh and publishes the list.
 * updateSearchState helps the screen's SearchState LiveData skip repeats.
 */
package routesearch

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.search.SearchState
import database.BusDatabaseHelper
import model.BusRoute

/** What the search results tell the route search screen. */
interface SearchResultListener {
    fun closeKeyboard()
}

/** Sets the new state unless it is null or the state already holds. */
fun updateSearchState(liveData: MutableLiveData<SearchState>, state: SearchState?) {
    // The comparison uses equals, so an equal but new state object sets nothing and observers do
    // not fire again. LiveData.setValue must run on the main thread.
    if (state != null && state != liveData.value) {
        liveData.value = state
    }
}

/**
 * The routes of the bus data that [text] finds by name: a keyword anywhere in the name, a prefix
 * at its start, a suffix at its end, a category anywhere in the route's description.
 */
fun findRoutes(context: Context, text: String, action: Key.Action): List<BusRoute> =
    BusDatabaseHelper.openDatabase(context).use { db ->
        when (action) {
            // For text 12, a prefix search gives 12%, a suffix search %12, and the default keyword
            // search %12%. The database opens on each call, and use closes it even when the query
            // throws.
            Key.Action.SearchPrefix -> BusDatabaseHelper.findRoutes(db, "name", "$text%")
            Key.Action.SearchSuffix -> BusDatabaseHelper.findRoutes(db, "name", "%$text")
            Key.Action.SearchCategory -> BusDatabaseHelper.findRoutes(db, "description", "%$text%")
            else -> BusDatabaseHelper.findRoutes(db, "name", "%$text%")
        }
    }

/** Searches the routes as [findRoutes] does. Route keys only switch the keypad and search nothing. */
class RouteSearchViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as an empty list rather than null, so observers get a list before any search runs.
     */
    private val results = MutableLiveData<List<BusRoute>>(emptyList())
    var query: String = ""
        private set
    private var lastAction: Key.Action = Key.Action.SearchKeyword

    fun results(): LiveData<List<BusRoute>> = results

    fun search(text: String, action: Key.Action) {
        // Route keys return before query and lastAction change, so refresh still repeats the last
        // real search.
        if (action == Key.Action.Route) return
        query = text
        lastAction = action
        // The database query runs synchronously on the calling thread, and setValue requires that
        // thread to be the main thread.
        results.value = findRoutes(getApplication(), text, action)
    }

    /** Runs the last search again, for example after the city filter changed. */
    fun refresh() = search(query, lastAction)
}
