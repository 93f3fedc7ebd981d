/*
 * Plain holder of a path id, name and stop list; getStops returns the same list it was given.
 */
package busdata

/** A path (direction) of a route: its id, its name and its stops in order. */
class RouteDirection(private val pathId: Int, private val name: String, private val stops: List<BusStopInfo>) {
    fun getPathId(): Int = pathId

    fun getName(): String = name

    fun getStops(): List<BusStopInfo> = stops
}
