package com.quatador.mobile.client.android.abu.bus.loyalty.program

/**
 * Refreshes the activity's screen when invoked.
 */
internal class ActivityActionCallbackOne(
    private val activity: LoyaltyPlantProgramActivity
) : Function0<Unit> {
    override fun invoke() {
        // Holds the activity strongly, so it lives as long as this callback.
        activity.refreshScreen()
    }
}
