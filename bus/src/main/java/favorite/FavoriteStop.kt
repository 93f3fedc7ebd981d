/*
 * An immutable record of a favourite stop; the companion's build forwards its nine arguments, in
 * constructor order, to the constructor as a static factory.
 */
package favorite

/** A stop of one route and path that the user keeps among the favourites. */
data class FavoriteStop(
    val routeName: String,
    val routeKey: Int,
    val routeDescription: String,
    val pathId: Int,
    val pathName: String,
    val stopId: Int,
    val stopName: String,
    val isRemote: Boolean,
    val id: Int
) {
    companion object {
        /**
         * Being a data class, two favourites are equal only when all nine fields match, including
         * id.
         */
        @JvmStatic
        fun build(
            routeName: String, routeKey: Int, routeDescription: String, pathId: Int, pathName: String,
            stopId: Int, stopName: String, isRemote: Boolean, id: Int
        ): FavoriteStop =
            FavoriteStop(routeName, routeKey, routeDescription, pathId, pathName, stopId, stopName, isRemote, id)
    }
}
