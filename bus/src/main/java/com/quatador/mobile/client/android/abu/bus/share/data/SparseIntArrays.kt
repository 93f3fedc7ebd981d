package com.quatador.mobile.client.android.abu.bus.share.data

import android.util.SparseIntArray

/** The array's entries in key order, each through [transform]. */
internal inline fun <R> SparseIntArray.map(transform: (key: Int, value: Int) -> R): List<R> =
    (0 until size()).map { transform(keyAt(it), valueAt(it)) }
