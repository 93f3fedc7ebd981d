/*
 * Resets the input first and then the search mode, both through the activity's view model.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class ResetSearchHandler(private val activity: RouteSearchComposeActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.resetInput()
        activity.viewModel.resetSearchMode()
    }
}
