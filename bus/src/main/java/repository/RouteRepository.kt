package repository

import com.quatador.mobile.client.android.abu.bus.BaseApplication
import database.BusDatabaseHelper
import model.BusRoute
import model.BusStopInfo

/** A route for its map: its name, its paths (directions) and its stops in order. */
class RouteMapData(val route: BusRoute, val stops: List<BusStopInfo>) {
    /** A path of the route: its id and name. */
    class Path(private val id: Int, private val name: String) {
        fun id(): Int = id
        fun name(): String = name
    }

    fun title(): String = route.routeName

    fun paths(): List<Path> = route.pathNames.map { (id, name) -> Path(id, name) }
}

/** Reads routes with their stops from the local bus data. */
class RouteRepository {

    /** The route with this key and its stops by stop id, or null when the bus data lacks it. */
    fun loadRoute(routeKey: Int): RouteMapData? {
        val db = BusDatabaseHelper.openDatabase(BaseApplication.instance)
        try {
            val route = BusDatabaseHelper.getRoute(db, routeKey) ?: return null
            val stops = db.rawQuery("SELECT stop_id FROM stop WHERE route_key = ? ORDER BY stop_id", arrayOf(routeKey.toString())).use {
                val ids = ArrayList<Int>()
                while (it.moveToNext()) ids.add(it.getInt(0))
                ids
            }.mapNotNull { BusDatabaseHelper.getStopInfo(db, routeKey, it) }
            return RouteMapData(route, stops)
        } finally {
            db.close()
        }
    }
}
