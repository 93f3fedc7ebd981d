package com.quatador.mobile.client.android.abu.bus.loyalty.program

/**
 * Refreshes the view model whenever the observed flag changes.
 */
internal class BooleanChangeCallback(
    private val activity: LoyaltyPlantProgramActivity
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        // The new value is ignored; any change triggers a refresh.
        activity.viewModel.refresh()
    }
}
