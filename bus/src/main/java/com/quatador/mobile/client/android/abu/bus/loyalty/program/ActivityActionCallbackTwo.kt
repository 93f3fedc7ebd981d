package com.quatador.mobile.client.android.abu.bus.loyalty.program

/**
 * Refreshes the activity's screen when invoked.
 */
internal class ActivityActionCallbackTwo(
    private val activity: LoyaltyPlantProgramActivity
) : Function0<Unit> {
    override fun invoke() {
        // Keeps a strong reference to the activity for as long as held.
        activity.refreshScreen()
    }
}
