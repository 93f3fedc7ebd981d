/*
 * A no-argument callback that clears the input through the activity's view model.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class ClearInputHandler(private val activity: RouteSearchComposeActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.clearInput()
    }
}
