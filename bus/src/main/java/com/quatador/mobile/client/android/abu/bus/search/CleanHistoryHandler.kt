/*
 * Wraps the activity's clean-history click as a no-argument function that forwards each call.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class CleanHistoryHandler(
    private val activity: RouteSearchComposeActivity
) : () -> Unit {

    override fun invoke() {
        activity.onResultScreenCleanHistoryClicked()
    }
}
