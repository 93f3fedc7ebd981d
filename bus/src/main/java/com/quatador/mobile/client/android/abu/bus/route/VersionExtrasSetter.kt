/*
 * Marks analytics extras with version v2 and, when a usable pair was given at construction, adds
 * one custom key/value parameter.
 */
package com.quatador.mobile.client.android.abu.bus.route

import util.Yi13nEvent.Extras as ExtrasBuilder
import tracking.EventParam

internal class VersionExtrasSetter(private val key: String?, private val value: String?) : Function1<ExtrasBuilder, Unit> {

    override fun invoke(p1: ExtrasBuilder) {
        applyExtras(p1)
    }

    fun applyExtras(extras: ExtrasBuilder) {
        extras.putParam(EventParam.VER, "v2")
        // The pair is added only when both key and value are non-null and non-empty. A null or
        // empty value leaves only the version parameter.
        if (!key.isNullOrEmpty() && !value.isNullOrEmpty())
            extras.putCustomParam(key, value)
    }
}
