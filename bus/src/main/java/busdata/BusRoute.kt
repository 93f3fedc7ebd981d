/*
 * Builds a route from RouteMapData with one RouteDirection per path, in the order data.paths
 * gives. Each direction's stops come from data.stops for that path id. The getters return the held
 * values unchanged.
 */
package busdata

import repository.RouteMapData

/** A route as its page shows it: its key, its name and its directions with their stops. */
class BusRoute(private val routeKey: Int, private val name: String, private val stops: List<RouteDirection>) {
    fun getRouteKey(): Int = routeKey

    fun getName(): String = name

    fun getStops(): List<RouteDirection> = stops

    companion object {
        /** The route read from the bus data, each of its paths holding its own stops in order. */
        @JvmStatic
        fun from(data: RouteMapData): BusRoute = BusRoute(
            data.route.routeKey,
            data.title(),
            data.paths().map { path -> RouteDirection(path.id(), path.name(), data.stops(path.id())) }
        )
    }
}
