/*
 * Network requests to the push backend, each packaged as a Runnable. Every request goes through
 * post. post builds the URL from the endpoint and a path string resource, posts the JSON
 * synchronously and times the call. It then logs telemetry and reports to the callback.
 * RegisterRequestRunnable skips the post when its hashed body matches the cache.
 * CheckAndRefreshRegistrationIdTask issues one register call per known endpoint, and
 * SetupReceiversRunnable only logs the permission state.
 */
package com.quatador.mobile.shadowfax

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import org.json.JSONException

/** Posts one JSON request to the endpoint's path and reports it, as each request runnable does. */
private fun post(context: Context, endpoint: Uri, pathRes: Int, headers: Map<String, String>?, body: String,
                 event: String, callback: IRequestCallback, onResponse: (String) -> Unit) {
    // appendEncodedPath adds the resource's path without encoding it again, so the path must
    // already be valid in a URI.
    val url = endpoint.buildUpon().appendEncodedPath(context.getString(pathRes)).toString()
    // The same empty map goes into the success event, or to handleNetworkError on failure.
    val params: MutableMap<String, String> = LinkedHashMap()
    val startTime = SystemClock.elapsedRealtime()
    try {
        val response = ShadowfaxNetworkAPI.getInstance(context).executeJSONPost(context, url, headers, body)
        // onResponse runs before the success event and the callback; if it throws JSONException,
        // both are skipped and the JSONException branch runs instead.
        onResponse(response)
        // 200 is logged whenever executeJSONPost returns; it is not read from the response.
        EventLogger.getInstance().logTelemetryEvent("${event}_success", url, SystemClock.elapsedRealtime() - startTime, 200, params)
        callback.onSuccess()
    } catch (e: HttpConnectionException) {
        val error = ShadowfaxNetworkHandler.handleNetworkError("${event}_failure", "${event}_network_failure", params, e, context, endpoint)
        EventLogger.getInstance().logTelemetryEvent(error.eventName, url, SystemClock.elapsedRealtime() - startTime, e.responseCode, error.params)
        callback.onError(error.requestErrorCode, error.errorMsg)
    } catch (e: JSONException) {
        // JSON errors go straight to the callback with code 6, with no telemetry event.
        callback.onError(6, ShadowfaxUtil.getErrorMessage(e.message))
    }
}

/**
 * Registers the device's push token and identifiers with the endpoint, unless it already holds
 * a registration made with the same ones (or the request is forced); the backend's registration
 * id is cached and becomes the endpoint's backend state.
 */
internal class RegisterRequestRunnable(
    private val context: Context, private val endpoint: Uri, private val request: RegisterRequest,
    private val pushToken: String, private val isForced: Boolean, private val callback: IRequestCallback,
    private val manager: ShadowfaxNotificationManager, private val serviceType: String,
) : Runnable {
    override fun run() {
        // linkedMapOf fixes the key order, so the same values always serialize to the same text
        // and give the same hash.
        val body = ShadowfaxUtil.getGson().toJson(linkedMapOf(
            "pushToken" to pushToken,
            "serviceType" to serviceType,
            "app" to DeviceIdentifiers.createAppInfo(context),
            "device" to DeviceIdentifiers.createDeviceInfo(context),
            "os" to DeviceIdentifiers.createOsInfo(),
            "ids" to DeviceIdentifiers.createDeviceIdsInfo(context),
        ))
        // The hash covers the whole body, push token included, so a new token or any changed
        // identifier leads to a new registration.
        val hashed = ShadowfaxUtil.computeSHA1(body)
        val registrationId = manager.getRegistrationId(endpoint)
        // The post is skipped only when not forced, a registration id exists and the hash matches
        // the cached one. A first run has no id, so it always posts.
        if (!isForced && registrationId != null && hashed == ShadowfaxCache.getCachedRegisteredIdentifiers(context, endpoint)) {
            callback.onSuccess()
            return
        }
        // Copying keeps the added id header out of the request's own map; null auth headers give
        // an empty map.
        val headers = HashMap(request.authenticationHeaders ?: emptyMap())
        registrationId?.let { headers[ShadowfaxNotificationManager.REQUEST_HEADER_X_RIVENDELL_REGID] = it }
        post(context, endpoint, R.string.shadowfax_register_path, headers, body, "shfx_registration", callback) { response ->
            val id = ResponseData.RegisterResponse(response).registrationId
            // The id, the hash and the manager's state are saved only after a successful post, so
            // a failed post leaves the previous registration cached.
            ShadowfaxCache.saveRegistrationId(context, endpoint, id)
            ShadowfaxCache.saveHashedRegisteredIdentifiers(context, endpoint, hashed)
            manager.updateBEStateMap(endpoint, id, hashed)
        }
    }
}

internal class AssociateRequestRunnable(
    private val context: Context, private val endpoint: Uri, private val headers: Map<String, String>,
    private val associationData: String, private val callback: IRequestCallback,
) : Runnable {
    /**
     * The association data is sent unchanged as the body, and the response is ignored.
     */
    override fun run() = post(context, endpoint, R.string.shadowfax_associate_path, headers, associationData,
        "shfx_association", callback) {}
}

internal class SubscribeRequestRunnable(
    private val context: Context, private val endpoint: Uri, private val headers: Map<String, String>,
    private val request: SubscribeRequest, private val callback: IRequestCallback,
) : Runnable {
    /**
     * The body is built from the request's operation and topics, and the response is ignored.
     */
    override fun run() = post(context, endpoint, R.string.shadowfax_subscribe_path, headers,
        RequestData.Subscription(request.operation, request.topics).toJson(), "shfx_subscription", callback) {}
}

/**
 * Logs the app's notification permission once a day, and at once when it changed since the last
 * time it was logged.
 */
internal class SetupReceiversRunnable(private val isFcmAutoIntegration: Boolean, private val context: Context) : Runnable {
    override fun run() {
        val granted = ShadowfaxUtil.currentNotificationsPermission(NotificationManagerCompat.from(context))
        // Saving the time and the granted state is what the next run compares against.
        if (ShadowfaxUtil.notificationPermissionStatusOverdue(context, DAY_MILLIS, granted)) {
            ShadowfaxCache.setLastLogNotificationPermissionStatusTimestamp(context, System.currentTimeMillis().toString(), granted)
            EventLogger.getInstance().logNonUserInteractionEvent(EventLogger.NotificationEvents.NOTIFICATION_PERMISSION_STATUS,
                mutableMapOf("notification_enabled" to granted.toString(), "auto_integration" to isFcmAutoIntegration.toString()))
        }
    }

    companion object {
        /**
         * 86,400,000 ms, from 24 h × 60 min × 60 s × 1000.
         */
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000
    }
}

/**
 * Registers (again) with the push backend where needed: the production endpoint (the setting
 * "shadowfax.endpoint", else the one ShadowfaxCache holds) and every endpoint registered before.
 */
class CheckAndRefreshRegistrationIdTask {
    fun execute(context: Context, manager: ShadowfaxNotificationManager, isForced: Boolean) {
        // The LinkedHashSet drops duplicates, so the production endpoint is registered first and,
        // if the cache also holds it, only once.
        val endpoints = LinkedHashSet<String>()
        endpoints.add(productionEndpoint(context))
        endpoints.addAll(ShadowfaxCache.getAllEndpoints(context))
        for (endpoint in endpoints) {
            // Each endpoint gets a new default RegisterRequest; the outcomes are only written to
            // the log.
            manager.internalRegister(Uri.parse(endpoint), RegisterRequest(), isForced, object : IRequestCallback {
                override fun onSuccess() {
                    Log.i(TAG, "registered with $endpoint: ${manager.getRegistrationId(Uri.parse(endpoint))}")
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.w(TAG, "registration with $endpoint failed: $errorCode $errorMessage")
                }
            })
        }
    }

    /**
     * productionEndpoint reads the cache only when the system property is unset.
     */
    companion object {
        private const val TAG = "CheckAndRefreshRegId"

        /** The push backend's production endpoint: the setting "shadowfax.endpoint", else the one ShadowfaxCache holds. */
        @JvmStatic
        fun productionEndpoint(context: Context): String = System.getProperty("shadowfax.endpoint")
            ?: ShadowfaxCache.getRivendellEndpoint(context, ShadowfaxCache.KEY_RIVEDELL_ENDPOINT_PROD)
    }
}
