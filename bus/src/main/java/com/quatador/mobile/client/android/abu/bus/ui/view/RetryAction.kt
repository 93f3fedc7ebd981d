package com.quatador.mobile.client.android.abu.bus.ui.view

/**
 * Invokes the retry callback of the view, if one is set.
 */
internal class RetryAction(private val view: BusEmptyView) : () -> Unit {
    override fun invoke() {
        // retry is read at call time, so a callback set after construction is still used.
        view.retry?.invoke()
    }
}
