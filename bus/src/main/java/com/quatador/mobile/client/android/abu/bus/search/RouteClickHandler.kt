package com.quatador.mobile.client.android.abu.bus.search

import favoritedata.FavoriteRoute

@Suppress("Indentation")
internal class RouteClickHandler(
    private val activity: RouteSearchComposeActivity
) : (FavoriteRoute, Boolean) -> Unit {
    /**
     * Forwards a click on a route of the result screen to the activity
     * @param route the route being selected
     */
    fun onRouteClicked(
        route: FavoriteRoute,
        isStaticInfo: Boolean
    ) {
        activity.onResultScreenRouteClicked(route, isStaticInfo)
    }

    /**
     * Passes both arguments unchanged, so this fits any (FavoriteRoute, Boolean) -> Unit callback
     * slot.
     */
    override fun invoke(route: FavoriteRoute, isStaticInfo: Boolean) {
        onRouteClicked(route, isStaticInfo)
    }
}
