/*
 * Extracts the block flag and block URL, giving null when any nested level is absent.
 */
@file:JvmName("RegionKt")

package com.quatador.mobile.client.android.abu.bus.model

fun Region.getBlockInfo(): Boolean? {
    return this.data?.regionBlockCheck?.block
}

fun Region.blockInfoUrl(): String? {
    return this.data?.regionBlockCheck?.blockUrl
}
