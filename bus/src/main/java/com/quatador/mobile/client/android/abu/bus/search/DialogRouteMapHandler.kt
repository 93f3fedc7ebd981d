/*
 * Forwards a favorite route and its boolean flag unchanged, in the same order, to the activity's
 * route-map dialog handler.
 */
package com.quatador.mobile.client.android.abu.bus.search

import favoritedata.FavoriteRoute

internal class DialogRouteMapHandler(private val activity: RouteSearchComposeActivity) :
    (FavoriteRoute, Boolean) -> Unit {
    override fun invoke(favoriteRoute: FavoriteRoute, value: Boolean) {
        with(activity) { onDialogRouteMapClicked(favoriteRoute, value) }
    }
}
