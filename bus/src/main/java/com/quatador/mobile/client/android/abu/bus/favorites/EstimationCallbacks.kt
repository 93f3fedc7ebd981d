package com.quatador.mobile.client.android.abu.bus.favorites

import android.app.Activity
import estimation.Estimation
import util.DensityUtil

/** What a page of favourite stops tells its screen. */
object EstimationCallbacks {
    interface Listener {
        /** A stop was tapped on page [pageIndex]. */
        fun onEstimationSelected(pageIndex: Int, estimation: Estimation)

        /** A stop was long-pressed, for its details. */
        fun onEstimationDetailsRequested(pageIndex: Int, estimation: Estimation)
    }
}

/** How far above the bottom of the window the screen's messages show, in pixels. */
val Activity.windowSnackbarInsets: Int
    get() = DensityUtil.dp(com.quatador.mobile.client.android.abu.bus.R.dimen.snackbar_bottom_offset, this)
