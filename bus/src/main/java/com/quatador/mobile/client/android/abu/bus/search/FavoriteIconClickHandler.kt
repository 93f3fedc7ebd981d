package com.quatador.mobile.client.android.abu.bus.search

import favoritedata.FavoriteRoute

@Suppress("Indentation")
internal class FavoriteIconClickHandler(
    private val activity: RouteSearchComposeActivity
) : (FavoriteRoute) -> Unit {
    /**
     * Click handler for the favorite icon of a route item
     * @param route the route the favorite icon is associated with
     */
    fun onFavoriteIconClicked(route: FavoriteRoute) {
        activity.onResultScreenFavoriteIconClicked(route)
    }

    /**
     * Passes the route unchanged, so this fits any (FavoriteRoute) -> Unit callback slot.
     */
    override fun invoke(route: FavoriteRoute) {
        onFavoriteIconClicked(route)
    }
}
