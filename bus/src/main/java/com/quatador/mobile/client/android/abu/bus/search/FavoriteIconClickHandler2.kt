/*
 * Passes a favorite route and its list index unchanged to the activity's handler for favorite-icon
 * clicks on the favorite screen.
 */
package com.quatador.mobile.client.android.abu.bus.search

import favoritedata.FavoriteRoute

internal class FavoriteIconClickHandler2(private val activity: RouteSearchComposeActivity) :
    (FavoriteRoute, Int) -> Unit {
    override fun invoke(favoriteRoute: FavoriteRoute, index: Int) {
        with(activity) { onFavoriteScreenFavoriteIconClicked(favoriteRoute, index) }
    }
}
