/*
 * Forwards the chosen sort index unchanged to the activity's favorite-screen sort handler.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class FavoriteRouteSortHandler(private val activity: RouteSearchComposeActivity) :
    (Int) -> Unit {
    override fun invoke(index: Int) {
        with(activity) { onFavoriteScreenRouteSortClicked(index) }
    }
}
