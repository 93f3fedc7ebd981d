/*
 * Supplies an analytics-extras callback that marks an event's action as a cancelled save, callable
 * as a Kotlin function value or statically from Java.
 */
package com.quatador.mobile.client.android.abu.bus.route

import util.Yi13nEvent.Extras as ExtrasBuilder
import tracking.EventParam

internal object CancelSaveExtras : (ExtrasBuilder) -> Unit {

    override fun invoke(p1: ExtrasBuilder) {
        applyExtras(p1)
    }

    /**
     * JvmStatic lets Java callers reach applyExtras on the class itself, without going through the
     * object's INSTANCE field.
     */
    @JvmStatic
    fun applyExtras(extras: ExtrasBuilder) {
        // Tags the event action as a cancelled save.
        extras.putParam(EventParam.ACTION, "cancel_save")
    }
}
