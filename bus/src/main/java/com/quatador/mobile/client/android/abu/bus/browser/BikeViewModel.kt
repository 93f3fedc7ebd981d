/*
 * Groups the contract through which a hosted web page passes its links and its title to the
 * screen.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import link.UrlResult

object BikeViewModel {
    /** What the web page tells the browser screen, and how the screen handles its links. */
    interface TrackerState {
        fun handleUrl(url: String): UrlResult
        val isNavigating: Boolean
        fun onTitleReceived(title: String)
    }
}
