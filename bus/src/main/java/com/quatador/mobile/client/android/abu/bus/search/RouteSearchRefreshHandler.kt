/*
 * Resets the input through the view model before asking it to refresh.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class RouteSearchRefreshHandler(private val activity: RouteSearchComposeActivity) :
    () -> Unit {
    override fun invoke() {
        activity.viewModel.resetInput()
        activity.viewModel.refresh()
    }
}
