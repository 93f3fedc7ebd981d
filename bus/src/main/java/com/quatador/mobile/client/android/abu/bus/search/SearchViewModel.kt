/*
 * Holds the route search's state as flows the screen collects, and rebuilds that state on each
 * action. search() runs findRoutes for the text and mode, then reads each result's favourite flag
 * from the bus database. Favourites and history are read through BusDatabaseHelper, and each read
 * opens and closes its own connection. A favourite change is written to the database first;
 * refreshRoutes() then rereads the favourites and the flags of the results and history, so all
 * three lists agree. The history lives in memory and in shared preferences as comma-joined route
 * keys.
 */
package com.quatador.mobile.client.android.abu.bus.search

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.quatador.mobile.client.android.abu.bus.model.Key
import data.RouteItem
import database.BusDatabaseHelper
import favoritedata.FavoriteRoute
import filter.RouteFilter
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import routesearch.findRoutes

/**
 * The Compose route search's data: the search results, the favourite routes, the routes opened
 * from the results (the history, newest first), the city filter sheet, the route dialog and the
 * favourites' migration.
 */
class SearchViewModel(private val application: Application, val searchEnabled: Boolean) : ViewModel() {

    /** [query] searched with [mode]; [expanded] lists all [results], else the first [PAGE]. */
    data class RoutesState(
        val query: String = "",
        val mode: Key.Action = Key.Action.SearchKeyword,
        val results: List<FavoriteRoute> = emptyList(),
        val favorites: List<FavoriteRoute> = emptyList(),
        val expanded: Boolean = false
    )

    /**
     * Starts with the favourites already read, so the home page has them before any search; the
     * read runs on whichever thread builds this ViewModel.
     */
    val routesState = MutableStateFlow(RoutesState(favorites = loadFavorites()))

    /** Height of the search bar with its keypad over the lists, in pixels. */
    val sheetHeight = MutableStateFlow<Float?>(null)

    /** The city filter sheet: the cities' names and the positions of those shown; null when closed. */
    val picker = MutableStateFlow<Pair<ImmutableList<String>, ImmutableSet<Int>>?>(null)

    /** The route whose dialog (route, info, map) is open. */
    val dialogRoute = MutableStateFlow<FavoriteRoute?>(null)

    val migration = MutableStateFlow(EmbraceBridge.Outcome.Pending)

    /**
     * Must stay declared before history, whose initializer reads it through loadHistory; property
     * initializers run top to bottom.
     */
    private val preferences = application.getSharedPreferences("route_search", Context.MODE_PRIVATE)
    private val history = MutableStateFlow(loadHistory())

    /** The history. */
    fun history(): StateFlow<List<FavoriteRoute>> = history

    /**
     * Both this and onValueChanged write the same flow; this one takes a whole-pixel measurement.
     */
    fun updateSheetHeight(height: Int) {
        sheetHeight.value = height.toFloat()
    }

    fun onValueChanged(height: Float) {
        sheetHeight.value = height
    }

    /**
     * After marking it done, rereads the favourites and the flags of the results and history.
     */
    fun onMigrationFinished() {
        migration.value = EmbraceBridge.Outcome.Done
        refreshRoutes()
    }

    fun showRoutePicker(cities: Pair<ImmutableList<String>, ImmutableSet<Int>>) {
        picker.value = cities
    }

    /** The filter was saved: the sheet closes and the search runs again without the hidden cities. */
    fun onSelectionSaved() {
        picker.value = null
        refresh()
    }

    /**
     * Stays true until the next search or clearSearch, which both set expanded back to false.
     */
    fun expandRoutes() = routesState.update { it.copy(expanded = true) }

    fun searchKeyword(text: String) = search(text, Key.Action.SearchKeyword)

    fun searchPrefix(text: String) = search(text, Key.Action.SearchPrefix)

    fun searchSuffix(text: String) = search(text, Key.Action.SearchSuffix)

    fun searchCategory(text: String) = search(text, Key.Action.SearchCategory)

    private fun search(text: String, mode: Key.Action) = routesState.update {
        // Each result is first built unflagged, then withFavorites sets its real flag; expanded
        // resets, so a new list shows only the first PAGE rows.
        it.copy(query = text, mode = mode, results = withFavorites(findRoutes(application, text, mode).map { route -> FavoriteRoute(route, false) }), expanded = false)
    }

    /**
     * The query and results are emptied together, so a later refresh() sees no text and only
     * rereads favourites.
     */
    fun clearSearch() = routesState.update { it.copy(query = "", results = emptyList(), expanded = false) }

    /** The text is gone; the mode stays for the next text. */
    fun clearInput() = clearSearch()

    /**
     * Unlike clearSearch, the results stay; a later refresh() sees the empty query and only
     * rereads favourites and flags, leaving those results otherwise as they were.
     */
    fun resetInput() = routesState.update { it.copy(query = "") }

    fun resetSearchMode() = routesState.update { it.copy(mode = Key.Action.SearchKeyword) }

    /** A focus change closes the dialog and the sheet over the search. */
    fun onSearchFocusChanged() {
        dialogRoute.value = null
        picker.value = null
    }

    /** Runs the search again, or with no text, only reloads the favourites. */
    fun refresh() {
        val state = routesState.value
        // For example, query "12" in SearchPrefix mode reruns search("12", SearchPrefix); an empty
        // query never calls findRoutes.
        if (state.query.isEmpty()) refreshRoutes() else search(state.query, state.mode)
    }

    /** Reads the favourite routes again, and the stars of the results and the history. */
    fun refreshRoutes() {
        // Favourites and results come from the same snapshot in one update, and the results keep
        // their order with only their flags changed; the history flow is updated separately right
        // after.
        routesState.update { it.copy(favorites = loadFavorites(), results = withFavorites(it.results)) }
        history.value = withFavorites(history.value)
    }

    /** Searches the text again with the way [filter] names. */
    fun selectFilter(filter: RouteFilter.Option) = search(routesState.value.query, filter.action)

    /** Adds the route to the favourite routes, or with [selected] false removes it. */
    fun setSelected(routeItem: RouteItem, selected: Boolean) {
        BusDatabaseHelper.openDatabase(application).use { BusDatabaseHelper.setFavoriteRoute(it, routeItem.routeId, selected) }
        refreshRoutes()
    }

    /** Moves the favourite route to [index] of the favourites. */
    fun updateFavoriteIndex(routeId: Int, index: Int) {
        val keys = routesState.value.favorites.map { it.route.routeKey }.toMutableList()
        // A key not among the favourites stops here, and nothing is written.
        if (!keys.remove(routeId)) return
        // The index is clamped to the list without the moved key. For keys [5, 7, 9], moving 9 to
        // index 0 gives [9, 5, 7], and index 10 gives [5, 7, 9].
        keys.add(index.coerceIn(0, keys.size), routeId)
        BusDatabaseHelper.openDatabase(application).use { BusDatabaseHelper.setFavoriteRouteOrder(it, keys) }
        refreshRoutes()
    }

    fun showRouteDialog(route: FavoriteRoute) {
        dialogRoute.value = route
    }

    fun dismissRouteDialog() {
        dialogRoute.value = null
    }

    fun closeRoutePicker() {
        picker.value = null
    }

    /** The route opened goes first in the history, at most [HISTORY_SIZE] kept. */
    fun addHistory(route: FavoriteRoute) = saveHistory(listOf(route) + history.value.filter { it.route.routeKey != route.route.routeKey })

    fun removeHistory(route: FavoriteRoute) = saveHistory(history.value.filter { it.route.routeKey != route.route.routeKey })

    fun cleanHistory() = saveHistory(emptyList())

    private fun saveHistory(routes: List<FavoriteRoute>) {
        // Trims before storing, so memory and preferences both keep at most HISTORY_SIZE routes.
        // For example, adding B to [A, B, C] gives [B, A, C], and an eleventh distinct route drops
        // the oldest.
        history.value = routes.take(HISTORY_SIZE)
        // Only route keys are stored, e.g. "12,5,7", and favourite flags are read again on load;
        // apply() writes in the background while the flow already holds the new list.
        preferences.edit().putString(KEY_HISTORY, history.value.joinToString(",") { it.route.routeKey.toString() }).apply()
    }

    /**
     * Reverses saveHistory. Pieces that are not integers are dropped, keys with no route in the
     * database are skipped, and each flag is read fresh.
     */
    private fun loadHistory(): List<FavoriteRoute> = BusDatabaseHelper.openDatabase(application).use { db ->
        preferences.getString(KEY_HISTORY, "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }
            .mapNotNull { BusDatabaseHelper.getRoute(db, it) }
            .map { FavoriteRoute(it, BusDatabaseHelper.isFavoriteRoute(db, it.routeKey)) }
    }

    private fun loadFavorites(): List<FavoriteRoute> = BusDatabaseHelper.openDatabase(application).use { db ->
        BusDatabaseHelper.getFavoriteRoutes(db).map { FavoriteRoute(it, true) }
    }

    /**
     * Keeps order and every other field and replaces only isFavorite; all reads share one database
     * connection.
     */
    private fun withFavorites(routes: List<FavoriteRoute>): List<FavoriteRoute> = BusDatabaseHelper.openDatabase(application).use { db ->
        routes.map { it.copy(isFavorite = BusDatabaseHelper.isFavoriteRoute(db, it.route.routeKey)) }
    }

    /**
     * Takes the Application from the creation extras. checkNotNull throws IllegalStateException
     * when it is absent, and the cast assumes SearchViewModel is the class asked for.
     */
    class Factory(private val searchEnabled: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            SearchViewModel(checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]), searchEnabled) as T
    }

    companion object {
        /**
         * Rows listed before expandRoutes() is called.
         */
        const val PAGE = 20
        const val HISTORY_SIZE = 10
        private const val KEY_HISTORY = "history"
    }
}
