/*
 * Passes each new float value straight to the view model's onValueChanged.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class FloatValueListener(private val activity: RouteSearchComposeActivity) :
    (Float) -> Unit {
    override fun invoke(value: Float) {
        activity.viewModel.onValueChanged(value)
    }
}
