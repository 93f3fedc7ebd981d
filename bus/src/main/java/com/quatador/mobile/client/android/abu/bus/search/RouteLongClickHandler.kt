package com.quatador.mobile.client.android.abu.bus.search

import favoritedata.FavoriteRoute

@Suppress("Indentation")
internal class RouteLongClickHandler(
    private val activity: RouteSearchComposeActivity
) : (FavoriteRoute, Boolean) -> Unit {
    /**
     * Callback triggered after long click on route item.
     * @param route that was long clicked on
     */
    fun onRouteLongClicked(
        route: FavoriteRoute,
        isStaticInfo: Boolean
    ) {
        activity.onResultScreenRouteLongClicked(route, isStaticInfo)
    }

    /**
     * Passes both arguments unchanged, so this fits any (FavoriteRoute, Boolean) -> Unit callback
     * slot.
     */
    override fun invoke(route: FavoriteRoute, isStaticInfo: Boolean) {
        onRouteLongClicked(route, isStaticInfo)
    }
}
