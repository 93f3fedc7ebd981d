/*
 * Converts an HttpConnectionException into an ErrorLoggingResponse carrying a request error code,
 * an error message, an event name and the params entries s_e_code and s_e_msg. Codes 1 to 4, which
 * ShadowfaxNetworkAPI throws for local failures, use eventNetworkFail; every other code keeps
 * eventFail. For statuses 400 and 403, specific numeric codes parsed from the message choose a
 * narrower request error code.
 */
package com.quatador.mobile.shadowfax

import android.content.Context
import android.net.Uri
import java.util.Locale

/**
 *
 * This is a handler responsible to manage Failing Network logic
 */
object ShadowfaxNetworkHandler {

    @JvmStatic
    fun handleNetworkError(eventFail: String, eventNetworkFail: String,
                           params: MutableMap<String, String>, e: HttpConnectionException,
                           context: Context, endpoint: Uri): ErrorLoggingResponse {

        val errorLoggingResponse = ErrorLoggingResponse()
        errorLoggingResponse.params = params
        errorLoggingResponse.eventName = eventFail
        var errorMessage = e.message
        if(errorMessage == null) {errorMessage =""}
        // s_e_msg holds the exception message, or "" when it is null. The else branch overwrites
        // it with the response body.
        errorLoggingResponse.params["s_e_msg"] =errorMessage

        // map the response code to a request error code and event name
        when {
            // These are the codes ShadowfaxNetworkAPI throws for no network, handshake, timeout
            // and transport failures, so they are reported together as code 1.
            e.responseCode == 1 || e.responseCode == 2 || e.responseCode == 3 || e.responseCode == 4 -> {
                errorLoggingResponse.requestErrorCode = 1
                errorLoggingResponse.errorMsg = errorMessage
                errorLoggingResponse.eventName = eventNetworkFail
                errorLoggingResponse.params["s_e_code"] ="1"
            }
            // ShadowfaxNetworkAPI throws 400 with the response body as the message, so the parsed
            // code comes from the server's body. 400001 also clears the cached registration id for
            // this endpoint and gives code 8; any other value gives code 3.
            e.responseCode == 400 -> {
                // error 400001 also clears the cached registration id
                if (ShadowfaxUtil.errorCodeFromMessage(errorMessage) == 400001){

                    ShadowfaxCache.clearRegistrationId(context, endpoint)
                    errorLoggingResponse.requestErrorCode = 8
                    errorLoggingResponse.params["s_e_code"] = "8"
                }
                else{
                    errorLoggingResponse.requestErrorCode = 3
                    errorLoggingResponse.params["s_e_code"] = "3"
                }
                errorLoggingResponse.errorMsg = errorMessage
            }
            // 403001 gives code 9 and 403002 gives code 10. Any other message falls through to
            // code 6 with a formatted message.
            e.responseCode == 403 ->
                if (ShadowfaxUtil.errorCodeFromMessage(errorMessage) == 403001){
                    errorLoggingResponse.requestErrorCode = 9
                    errorLoggingResponse.errorMsg = errorMessage
                    errorLoggingResponse.params["s_e_code"] = "9"
                }
                else if (ShadowfaxUtil.errorCodeFromMessage(errorMessage) == 403002){
                    errorLoggingResponse.requestErrorCode = 10
                    errorLoggingResponse.errorMsg = errorMessage
                    errorLoggingResponse.params["s_e_code"] = "10"
                }
                else {
                    errorLoggingResponse.requestErrorCode = 6
                    errorLoggingResponse.errorMsg = String.format(Locale.US,
                            ShadowfaxNotificationManager.ERROR_MESSAGE, e.message, e.responseCode, e.getResponseBody())
                    errorLoggingResponse.params["s_e_code"] ="6"
                }


            // The 500 to 599 range gives code 2. A 504 never reaches this branch, because
            // ShadowfaxNetworkAPI rethrows it as code 4, which lands in the first branch.
            e.responseCode >= 500 && e.responseCode < 600 -> {

                errorLoggingResponse.requestErrorCode = 2
                errorLoggingResponse.errorMsg = String.format(Locale.US,
                        ShadowfaxNotificationManager.ERROR_MESSAGE, e.message, e.responseCode, e.getResponseBody())
                errorLoggingResponse.params["s_e_code"] ="2"
            }
            else -> {
                errorLoggingResponse.requestErrorCode = 6
                errorLoggingResponse.errorMsg = String.format(Locale.US,
                        ShadowfaxNotificationManager.ERROR_MESSAGE, e.message, e.responseCode, e.getResponseBody())
                errorLoggingResponse.params["s_e_msg"] =e.getResponseBody()
                errorLoggingResponse.params["s_e_code"] ="6"
            }
        }
        return errorLoggingResponse
    }
}
