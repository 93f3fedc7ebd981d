/*
 * Tells the route activity to dismiss its estimation when the toast callback reports a dismiss. It
 * holds a strong reference to the activity.
 */
package com.quatador.mobile.client.android.abu.bus.route

import utils.ToastDismissCallback as OnDismissListener

internal class RouteDismissListener(private val activity: RouteActivityV2) : OnDismissListener {
    override fun onDismiss() {
        activity.dismissEstimation()
    }
}
