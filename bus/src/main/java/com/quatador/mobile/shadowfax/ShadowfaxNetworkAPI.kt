/*
 * Sends HTTP requests through OkHttp and turns every failure into an HttpConnectionException with
 * a numeric code. executeGet and executeJSONPost build a Request and pass it to executeRequest.
 * executeRequest first checks connectivity, then runs the call on the client supplied by
 * ShadowfaxEnvironment, and maps exceptions and non-success statuses to codes. A successful
 * Response is returned, and getResponseBody reads it as text and closes it. The JSON post also
 * requires a response Content-Type starting with application/json. Codes 1 to 4 are thrown for
 * local failures, while some HTTP statuses are passed on as their own codes. One instance is
 * shared through getInstance.
 */
package com.quatador.mobile.shadowfax

import android.content.Context
import android.net.ConnectivityManager
import androidx.annotation.VisibleForTesting
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException

/**
 * Implements API calls to the ShadowfaxServer
 */
class ShadowfaxNetworkAPI private constructor(context: Context) {
    private val USER_AGENT_HEADER_NAME: String
    private var appContext: Context

    init {
        // The shared instance keeps the application context rather than the context it was given.
        appContext = context.applicationContext
        this.USER_AGENT_HEADER_NAME = "User-Agent"
    }

    private fun getContentTypeFromResponse(response: Response): String? {
        return response.header(ELEM_HEADER_CONTENT_TYPE)
    }

    /**
     * indexOf must equal 0, so the type must start with the exact lowercase prefix.
     * "application/json; charset=utf-8" passes, while "text/html" or "Application/JSON" throw code
     * 1.
     */
    @Throws(HttpConnectionException::class)
    fun checkContentType(context: Context, contentType: String?) {
        if (contentType == null
                || contentType.isBlank()
                || contentType.indexOf(CONTENT_TYPE_JSON) != 0) {
            throw HttpConnectionException(1,
                    context.getString(R.string.shadowfax_network_data_transport_error))
        }
    }

    /**
     * Sends the caller's headers as given, without adding a User-Agent and without checking the
     * response content type.
     */
    @Throws(HttpConnectionException::class)
    fun executeGet(context: Context, url: String, headers: Headers): String {
        val request = Request.Builder()
                .url(url)
                .headers(headers)
                .build()

        val response = executeRequest(context, request)
        return getResponseBody(response)
    }

    @Throws(HttpConnectionException::class)
    fun executeJSONPost(context: Context, url: String,
                        headers: Map<String, String>?, data: String): String {
        // User-Agent is added first, then the caller's headers. Headers.Builder.add appends, so a
        // caller's User-Agent becomes a second value rather than replacing the first.
        val builder = Headers.Builder()
        val userAgent = UserAgentUtil.getUserAgent(context)
        builder.add(USER_AGENT_HEADER_NAME, userAgent)

        if (headers != null) {
            for ((key, value) in headers) {
                builder.add(key, value)
            }
        }

        val request = Request.Builder()
                .url(url)
                .headers(builder.build())
                .post(data.toRequestBody(MEDIA_TYPE_JSON.toMediaTypeOrNull()))
                .build()

        val response = executeRequest(context, request)

        // This runs only for successful responses, because executeRequest has already thrown for
        // any other status.
        checkContentType(context, getContentTypeFromResponse(response))

        return getResponseBody(response)
    }

    @Throws(HttpConnectionException::class)
    fun executeRequest(context: Context, request: Request): Response {
        // Without an active network, no call is made and code 2 is thrown.
        if (!isNetworkAvailable(context)) {
            throw HttpConnectionException(2,
                    context.getString(R.string.shadowfax_no_internet_connection))
        }

        val response: Response
        response = try {
            val client = okHttpClient
            client.newCall(request).execute()
        } catch (e: SSLHandshakeException) {
            var errorMsg = context.getString(R.string.shadowfax_network_check_date_time)
            if (e.message != null) {
                errorMsg = "$errorMsg ${e.message}"
            }
            throw HttpConnectionException(3,
                    errorMsg)
        } catch (e: SocketTimeoutException) {
            throw HttpConnectionException(4,
                    context.getString(R.string.shadowfax_network_request_timeout))
        } catch (e: SocketException) {
            // socket errors are reported as request timeouts
            throw HttpConnectionException(4,
                    context.getString(R.string.shadowfax_network_request_timeout))
        } catch (ioe: IOException) {
            throw HttpConnectionException(1, ioe.message)
        }

        // The body is read and closed first so its text can go into the exception. For example, a
        // 503 response becomes HttpConnectionException(503, transport error string, body), and a
        // 504 becomes code 4 with the gateway timeout string.
        if (!response.isSuccessful) {
            val statusCode = response.code
            val responseBody = getResponseBody(response)
            when (statusCode) {

                415, 400 -> throw HttpConnectionException(statusCode, responseBody, responseBody)

                408 -> throw HttpConnectionException(4,
                        context.getString(R.string.shadowfax_network_request_timeout_client_timeout), 1)

                403, 405, 404 -> throw HttpConnectionException(statusCode, responseBody, responseBody)

                504 -> throw HttpConnectionException(4,
                        context.getString(R.string.shadowfax_network_request_timeout_gateway_timeout), 1)

                else -> throw HttpConnectionException(statusCode,
                        context.getString(R.string.shadowfax_network_data_transport_error), responseBody)
            }
        }
        return response
    }

    /**
     * Fetched from ShadowfaxEnvironment on every access; nothing is cached in this class.
     */
    val okHttpClient: OkHttpClient
        get() = ShadowfaxEnvironment.getOkHttpClient(appContext)

    /**
     * Reads the whole body into a string and always closes it in finally. A missing body throws
     * code 1 with the message of a new IOException.
     */
    @Throws(HttpConnectionException::class)
    fun getResponseBody(response: Response): String {
        val body = response.body
        try {
            return body?.string() ?: throw HttpConnectionException(1, IOException().message)

        } catch (e: IOException) {
            throw HttpConnectionException(1, e.message)
        } finally {
            body?.close()
        }
    }

    /**
     * buildConfigIfNotSet runs first so getConfig has a config to store the client in.
     */
    @VisibleForTesting
    fun setOkHttpClient(context: Context, sOkHttpClient: OkHttpClient?) {
        ShadowfaxEnvironment.buildConfigIfNotSet(context)
        ShadowfaxEnvironment.getConfig(context).sOkHttpClient = sOkHttpClient
    }

    companion object {
        const val CONTENT_TYPE_JSON = "application/json"
        const val ELEM_HEADER_CONTENT_TYPE = "Content-Type"
        private const val UTF8 = "charset=utf-8"
        private const val MEDIA_TYPE_JSON = "application/json;charset=utf-8"
        private const val MEDIA_TYPE_SEPARATOR = ";"
        /**
         * The first context passed to getInstance creates the instance; later contexts are
         * ignored.
         */
        private var instance: ShadowfaxNetworkAPI? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ShadowfaxNetworkAPI {
            if (instance == null) {
                instance = ShadowfaxNetworkAPI(context)
            }
            return instance!!
        }

        @JvmStatic
        fun init(context: Context) {
            getInstance(context)

        }

        /**
         * Returns false when the service is not a ConnectivityManager or when there is no active
         * network that is connected or connecting.
         */
        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            if (connectivity is ConnectivityManager) {
                val networkInfo = connectivity.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                    return true
                }
            }
            return false
        }
    }
}
