/*
 * Callbacks a favourites list makes to its host: navigation, analytics tracking and favourite
 * changes.
 */
package favorites

import favoritedata.FavoriteRoute

/** What the favourites list tells its screen. */
interface FavoriteListener {
    fun onBookmarkClicked()
    fun trackBookmarkSelected()
    fun trackUnbookmark()
    fun onFavoriteRouteClicked(favoriteRoute: FavoriteRoute)
    fun onFavoriteRouteChanged(favoriteRoute: FavoriteRoute, changeType: Int)
}
