/*
 * Fills a BusEmptyView with a load error and its retry.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import com.quatador.mobile.client.android.abu.bus.R

/** The error states of lists. */
object BusEmptyViews {
    /** Shows that loading failed, with a retry button that calls [retry]. */
    fun showError(view: BusEmptyView, error: Throwable, retry: () -> Unit) {
        view.retry = retry
        // A null error message gives an empty second line under the title.
        view.builder()
            .title(view.context.getString(R.string.request_error_message))
            .subtitle(error.message.orEmpty())
            .button()
            .show()
    }
}
