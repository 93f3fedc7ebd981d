/*
 * Tags an analytics extras builder with the bus_issue action, and invoke only forwards to
 * applyExtras.
 */
package com.quatador.mobile.client.android.abu.bus.route

import util.Yi13nEvent.Extras as ExtrasBuilder
import tracking.EventParam

internal object BusIssueExtras : (ExtrasBuilder) -> Unit {

    override fun invoke(p1: ExtrasBuilder) {
        applyExtras(p1)
    }

    /**
     * JvmStatic lets Java callers reach applyExtras on the class without going through INSTANCE.
     */
    @JvmStatic
    fun applyExtras(extras: ExtrasBuilder) {
        extras.putParam(EventParam.ACTION, "bus_issue")
    }
}
