/*
 * Passes a long-pressed favorite route straight to the activity's favorite-screen long-click
 * handler, keeping no state of its own.
 */
package com.quatador.mobile.client.android.abu.bus.search

import favoritedata.FavoriteRoute

internal class FavoriteRouteLongClickHandler(private val activity: RouteSearchComposeActivity) :
    (FavoriteRoute) -> Unit {
    override fun invoke(favoriteRoute: FavoriteRoute) {
        with(activity) { onFavoriteScreenRouteLongClicked(favoriteRoute) }
    }
}
