/*
 * Loads one route and all its stops from the local bus database in a single open and close.
 * RouteMapData then serves the route's paths and each path's stops by filtering that one list.
 */
package repository

import com.quatador.mobile.client.android.abu.bus.BaseApplication
import database.BusDatabaseHelper
import model.BusRoute
import model.BusStopInfo

/** A route for its map: its name, its paths (directions) and their stops, path by path in order. */
class RouteMapData(val route: BusRoute, val stops: List<BusStopInfo>) {
    /** A path of the route: its id and name. */
    class Path(private val id: Int, private val name: String) {
        fun id(): Int = id
        fun name(): String = name
    }

    fun title(): String = route.routeName

    /**
     * Each pathNames entry is destructured into an id and a name, so the paths follow its order.
     */
    fun paths(): List<Path> = route.pathNames.map { (id, name) -> Path(id, name) }

    /** The stops of the path [pathId], in order. */
    fun stops(pathId: Int): List<BusStopInfo> = stops.filter { it.pathId == pathId }
}

/** Reads routes with their stops from the local bus data. */
class RouteRepository {

    /** The route with this key and its paths' stops, or null when the bus data lacks it. */
    fun loadRoute(routeKey: Int): RouteMapData? {
        // Opened on every call and closed in the finally block, even when the route is missing.
        val db = BusDatabaseHelper.openDatabase(BaseApplication.instance)
        try {
            val route = BusDatabaseHelper.getRoute(db, routeKey) ?: return null
            return RouteMapData(route, BusDatabaseHelper.getStops(db, routeKey))
        } finally {
            db.close()
        }
    }
}
