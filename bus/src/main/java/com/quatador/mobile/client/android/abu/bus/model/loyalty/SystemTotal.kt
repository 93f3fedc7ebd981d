/*
 * Holds one optional integer total, which is null when absent.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

class SystemTotal(
    val systemTotal: Int?,
)
