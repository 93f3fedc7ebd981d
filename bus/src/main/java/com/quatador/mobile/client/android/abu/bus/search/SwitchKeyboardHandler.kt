/*
 * Forwards a switch-keyboard click to the activity's route search screen handler.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class SwitchKeyboardHandler(private val activity: RouteSearchComposeActivity) : () -> Unit {
    override fun invoke() {
        with(activity) { onRouteSearchScreenSwitchKeyboardClicked() }
    }
}
