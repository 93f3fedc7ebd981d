/*
 * A no-argument callback that clears the search through the activity's view model.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class ClearSearchHandler(private val activity: RouteSearchComposeActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.clearSearch()
    }
}
