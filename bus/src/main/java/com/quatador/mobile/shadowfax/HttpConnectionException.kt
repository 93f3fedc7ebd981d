/*
 * An IOException for HTTP failures that carries a response code from the four ERROR_CODE_*
 * constants, an optional error type and a response body. The three constructors set the code plus
 * either the body, with null turned into "", the error type, or neither. An error type that isn't
 * set stays 0, and a body that isn't set stays "". The IntDef annotations have source retention,
 * so they only guide lint and don't limit values at runtime.
 */
package com.quatador.mobile.shadowfax

import androidx.annotation.IntDef
import java.io.IOException

/**
 * This exception is used by HTTP communication.
 */
class HttpConnectionException : IOException {
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(ERROR_CODE_DATA_TRANSPORT_ERROR, ERROR_CODE_NETWORK_SSL_VERIFICATION_ERROR_DUE_TO_DATE_TIME
        , ERROR_CODE_NETWORK_TIME_OUT, ERROR_CODE_NETWORK_UNAVAILABLE)
    annotation class ResponseCode

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(ERROR_TYPE_NETWORK_TIME_OUT)
    annotation class ErrorType

    @ResponseCode  val responseCode: Int
    /**
     * 0 is not one of the ErrorType values, so it marks an instance built without an error type.
     */
    @ErrorType private var errorType = 0
    private var mResponseBody = ""

    @ErrorType fun getErrorType(): Int {
        return errorType
    }

    /**
     * @return non-null response body string.
     */
    fun getResponseBody(): String {
        return mResponseBody
    }

    constructor(@ResponseCode responseCode: Int, message: String?, responseBody: String?) : super(message) {
        mResponseBody = responseBody ?: ""
        this.responseCode = responseCode
    }

    constructor(@ResponseCode responseCode: Int, message: String?, @ErrorType errorType: Int) : super(message) {
        this.errorType = errorType
        this.responseCode = responseCode
    }

    constructor(@ResponseCode responseCode: Int, message: String?) : super(message) {
        this.responseCode = responseCode
    }

    /**
     * Replaces Throwable's format and omits the class name, e.g. HttpConnectionException(4,
     * "timeout", 1) gives "timeout, response code: 4, response body: , error type: 1".
     */
    override fun toString(): String {
        val builder = StringBuilder()
        val message = message
        if (message != null) {
            builder.append("$message, ")
        }
        builder
                .append("response code: $responseCode, ")
                .append("response body: ")
                .append(mResponseBody)
                .append(", error type: $errorType")
        return builder.toString()
    }

    companion object {
        const val ERROR_CODE_DATA_TRANSPORT_ERROR = 1

        const val ERROR_CODE_NETWORK_UNAVAILABLE = 2

        const val ERROR_CODE_NETWORK_SSL_VERIFICATION_ERROR_DUE_TO_DATE_TIME = 3

        const val ERROR_CODE_NETWORK_TIME_OUT = 4

        const val ERROR_TYPE_NETWORK_TIME_OUT = 1
    }
}
