/*
 * Exception carrying a message, also passed to Exception, plus an optional code.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

class LoyaltyException(
    val errorMessage: String,
    val errorCode: Int?,
) : Exception(errorMessage)
