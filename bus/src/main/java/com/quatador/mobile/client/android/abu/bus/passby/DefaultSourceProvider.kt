/*
 * Supplies a fixed analytics source tag. Instances come only from get, and each holds the same
 * string.
 */
package com.quatador.mobile.client.android.abu.bus.passby

/** Where a feature tip was triggered from, for analytics: the pass-by screen. */
class DefaultSourceProvider private constructor(val source: String) {
    companion object {
        fun get() = DefaultSourceProvider("passby")
    }
}
