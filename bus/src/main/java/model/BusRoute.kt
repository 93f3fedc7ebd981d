/*
 * Keeps a route's ids, names and flat stop list, and derives from them the display names and the
 * per-direction stop lists. Path names are looked up by id, with a default supplied by the caller.
 */
package model

/**
 * A bus route as the bus data holds it. [pathNames] maps each path id (direction) of the route to
 * its name; [city] is the code of the city it runs in, and [stops] are its paths' stops as the
 * data server sends them, path by path in order, each with its path id. [directionId] is the path a
 * trip plan rides on it (0 outside plans).
 */
data class BusRoute(
    val id: Int,
    val routeKey: Int,
    val routeName: String,
    val description: String = "",
    val pathNames: Map<Int, String> = emptyMap(),
    val city: String? = null,
    val stops: List<BusStopInfo> = emptyList(),
    val directionId: Int = 0
) {
    /** The name the route is shown by. */
    val displayName: String
        get() = routeName

    /**
     * An unknown path id gives the default: with pathNames {0: "Outbound"}, id 1 and default "?"
     * return "?".
     */
    fun getPathName(pathId: Int, defaultName: String): String = pathNames[pathId] ?: defaultName

    val name: String get() = routeName

    /** Each path with the stops that carry its id, in their order. */
    val directions: List<RouteDirection>
        get() = pathNames.map { (id, name) ->
            RouteDirection(id, name, stops.filter { it.pathId == id }.map {
                RouteDirection.Stop(it.stopId, it.stopName, it.latitude, it.longitude)
            })
        }

    /**
     * An unknown path gives an empty name.
     */
    fun getDirectionName(pathId: Int): String = getPathName(pathId, "")

    companion object {
        /** A route known only by its key: named by the key, with no id, description or paths. */
        @JvmStatic
        fun fromRouteKey(routeKey: Int): BusRoute = BusRoute(0, routeKey, routeKey.toString())
    }
}
