/*
 * Forwards select-city clicks from the route search screen to the activity as a no-argument
 * function.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class RouteSearchSelectCityHandler(
    private val activity: RouteSearchComposeActivity
) : () -> Unit {

    override fun invoke() {
        activity.onRouteSearchScreenSelectCityClicked()
    }
}
