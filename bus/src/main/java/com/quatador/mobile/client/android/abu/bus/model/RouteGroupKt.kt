/*
 * Unwraps a stored preference result into its route groups, but only once loading has finished.
 */
@file:JvmName("RouteGroupKt")

package com.quatador.mobile.client.android.abu.bus.model

import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

fun PreferenceResult<List<RouteGroup>>?.toRouteGroup(): List<RouteGroup>? {
    // A null receiver makes the status null, so the check fails and null returns; any status other
    // than Loaded also yields null.
    if (this?.status == PreferenceStatus.Loaded) {
        return data
    }
    return null
}
