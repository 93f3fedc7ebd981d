/*
 * On every focus change, resets the search mode and notifies the view model; when focus is lost it
 * also launches a coroutine on the activity's lifecycle scope that shows the dismiss-keyboard
 * hint.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import resources.R
import util.launchCatching as launchCoroutine
import util.showMessage

internal class SearchFocusHandler(private val activity: RouteSearchComposeActivity) : (Boolean) -> Unit {
    override fun invoke(hasFocus: Boolean) {
        activity.viewModel.resetSearchMode()
        activity.viewModel.onSearchFocusChanged()
        if (!hasFocus) {
            // The hint is only shown while the activity is still in the foreground.
            activity.lifecycleScope.launchCoroutine {
                val lifecycle = activity.lifecycle
                // The state is checked when the coroutine runs, not at the moment focus changed.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    val message = activity.getString(R.string.bus_routeSearch_hint_dismiss_kb)
                    activity.showMessage(message, true)
                }
            }
        }
    }
}
