/*
 * Holds one direction of a route with its own stop records, which BusRoute.directions builds from
 * the route's stops by path id.
 */
package model

/** A direction (path) of a [BusRoute]: its id, its name and its stops in order. */
data class RouteDirection(val id: Int, val name: String, val stops: List<Stop>) {
    data class Stop(val id: Int, val name: String, val latitude: Double, val longitude: Double)
}
