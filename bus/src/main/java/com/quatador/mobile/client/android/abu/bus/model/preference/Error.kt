/*
 * Error wrapper whose body code is an ErrorCode instead of an integer.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

data class Error(
    val error: ErrorBody?,
) {
    data class ErrorBody(
        val code: ErrorCode?,
        val message: String?,
    )
}
