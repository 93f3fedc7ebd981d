/*
 * Exception pairing a message with an ErrorCode, with a companion builder for unsupported
 * operations.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

class PreferenceException(
    val errorMessage: String,
    val error: ErrorCode
) : Exception(errorMessage) {
    companion object {
        /**
         * Appends "not support" to the operation name and uses the Unspecified code.
         */
        fun notImplementException(operation: String) : PreferenceException {
            return PreferenceException("$operation not support", error = ErrorCode.Unspecified)
        }
    }
}
