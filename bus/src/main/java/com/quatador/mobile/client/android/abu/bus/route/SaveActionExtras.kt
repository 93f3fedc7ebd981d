/*
 * Tags an analytics extras builder with the save action, and invoke only forwards to applyExtras.
 */
package com.quatador.mobile.client.android.abu.bus.route

import util.Yi13nEvent.Extras as ExtrasBuilder
import tracking.EventParam

internal object SaveActionExtras : (ExtrasBuilder) -> Unit {

    override fun invoke(p1: ExtrasBuilder) {
        applyExtras(p1)
    }

    /**
     * JvmStatic exposes applyExtras as a static method for Java callers.
     */
    @JvmStatic
    fun applyExtras(extras: ExtrasBuilder) {
        extras.putParam(EventParam.ACTION, "save")
    }
}
