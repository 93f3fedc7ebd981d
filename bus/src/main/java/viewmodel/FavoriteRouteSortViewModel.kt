/*
 * Loads the favourite routes for the sort screen and saves the order the user chooses.
 * writeRouteId and readRouteId carry the group id in a Bundle, and the factory hands it to the
 * model. The model reads the database once, in its constructor, and keeps the group in routeGroup.
 * saveOrder checks the new order against that group, writes it, and only then updates routeGroup
 * and calls back.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import database.BusDatabaseHelper

private const val KEY_ROUTE_ID = "route_id"

fun Bundle.writeRouteId(routeId: Int) = putInt(KEY_ROUTE_ID, routeId)

/** The route group id the bundle holds, given as a number or its text; -1 without one. */
fun Bundle.readRouteId(): Int = get(KEY_ROUTE_ID)?.toString()?.toIntOrNull() ?: -1

/**
 * The favourite route group [routeId] to reorder: the favourite routes of the bus database (one
 * group, [BusDatabaseHelper.FAVORITE_GROUP_ID]); [routeGroup] stays empty for another id.
 */
class FavoriteRouteSortViewModel(private val routeId: Int) : ViewModel() {
    val routeGroup = MutableLiveData<RouteGroup?>()

    init {
        // Runs when the model is created, on the creating thread, and opens the database
        // synchronously.
        routeGroup.value = load()
    }

    private fun load(): RouteGroup? {
        if (routeId != BusDatabaseHelper.FAVORITE_GROUP_ID) return null
        val context = BaseApplication.instance
        val routes = BusDatabaseHelper.openDatabase(context).use { BusDatabaseHelper.getFavoriteRoutes(it) }
        return RouteGroup(routes, routeId, context.getString(R.string.favorite_default_group))
    }

    /**
     * Saves group [groupId]'s routes in the order [sortedIndex] gives (each entry the route's
     * place before sorting) and hands the saved group to [callback].
     */
    fun saveOrder(sortedIndex: IntArray, groupId: Int, callback: (Result<RouteGroup>) -> Unit) {
        val group = routeGroup.value
        val result = runCatching {
            // Fails when no group was loaded, the id differs or the count doesn't match, and
            // nothing is written in that case.
            require(group != null && group.id == groupId && sortedIndex.size == group.routes.size) { "group $groupId changed" }
            // Routes [A, B, C] with sortedIndex [2, 0, 1] give [C, A, B]. An index out of range
            // throws, and the whole save becomes a failure.
            val routes = sortedIndex.map { group.routes[it] }
            BusDatabaseHelper.openDatabase(BaseApplication.instance).use { db ->
                BusDatabaseHelper.setFavoriteRouteOrder(db, routes.map { it.routeKey })
            }
            group.copy(routes = routes)
        }
        // routeGroup changes only after the database write succeeded. On failure it keeps the old
        // order and the callback gets the exception.
        result.getOrNull()?.let { routeGroup.value = it }
        callback(result)
    }
}

class RouteSortViewModelFactory(private val routeId: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoriteRouteSortViewModel(routeId) as T
}
