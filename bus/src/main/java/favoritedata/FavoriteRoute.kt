package favoritedata

import model.BusRoute

/** A route in the favourites or in the search results, with the route's data. */
data class FavoriteRoute(val route: BusRoute, val isFavorite: Boolean)
