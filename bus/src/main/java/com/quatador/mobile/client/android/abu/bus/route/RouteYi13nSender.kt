/*
 * Fills an analytics event with the route activity's screen, read at call time, and then with the
 * vendor action extras. invoke only forwards to sendEvent.
 */
package com.quatador.mobile.client.android.abu.bus.route

import util.Yi13nEvent as EventBuilder

internal class RouteYi13nSender(private val activity: RouteActivityV2) : Function1<EventBuilder, Unit> {

    override fun invoke(p1: EventBuilder) {
        sendEvent(p1)
    }

    fun sendEvent(yi13nSend: EventBuilder) {
        yi13nSend.screen(activity.getScreen())
        yi13nSend.extras(VendorActionExtras)
    }
}
