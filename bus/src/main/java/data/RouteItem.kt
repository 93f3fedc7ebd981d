/*
 * Holds one route row's display fields; the secondary constructor copies them from a favourite
 * route.
 */
package data

import favoritedata.FavoriteRoute

/** A route row of the Compose route search: [routeId] is the route's key, [id] its web id. */
data class RouteItem(val routeId: Int, val id: Int, val routeName: String, val isFavorite: Boolean) {
    /**
     * The route key becomes routeId and the route's own id becomes id.
     */
    constructor(route: FavoriteRoute) : this(route.route.routeKey, route.route.id, route.route.routeName, route.isFavorite)
}
