/*
 * Error wrapper whose code and message fields may each be null.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

data class LoyaltyError(
    val error: Error?,
) {
    data class Error(
        val code: Int?,
        val message: String?,
    )
}
