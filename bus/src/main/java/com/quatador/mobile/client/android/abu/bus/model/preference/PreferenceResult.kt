/*
 * Pairs a payload of generic type T with a PreferenceStatus.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

data class PreferenceResult<T>(
    val data: T,
    val status: PreferenceStatus
)
