package model

/**
 * A bus route as the bus data holds it. [pathNames] maps each path id (direction) of the route to
 * its name.
 */
data class BusRoute(
    val id: Int,
    val routeKey: Int,
    val routeName: String,
    val description: String = "",
    val pathNames: Map<Int, String> = emptyMap()
) {
    fun getPathName(pathId: Int, defaultName: String): String = pathNames[pathId] ?: defaultName

    companion object {
        /** A route known only by its key: named by the key, with no id, description or paths. */
        @JvmStatic
        fun fromRouteKey(routeKey: Int): BusRoute = BusRoute(0, routeKey, routeKey.toString())
    }
}
