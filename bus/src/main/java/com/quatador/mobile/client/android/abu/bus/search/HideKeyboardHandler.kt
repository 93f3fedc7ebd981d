/*
 * A no-argument callback that asks the activity to hide the keyboard.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class HideKeyboardHandler(private val activity: RouteSearchComposeActivity) : () -> Unit {
    override fun invoke() {
        activity.hideKeyboard()
    }
}
