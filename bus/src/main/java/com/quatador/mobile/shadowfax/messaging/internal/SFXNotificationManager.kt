package com.quatador.mobile.shadowfax.messaging.internal

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.DefaultChannel
import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification
import org.json.JSONException
import org.json.JSONObject

/**
 * A manager class to manage ADM/FCM integration and notification updates.
 */
internal object SFXNotificationManager {
    private const val TAG = "SFXNotificationManager"
    const val SHADOWFAX_NOTIFICATION_SETTING_KEY = "ShadowfaxNotificationSettings"
    const val DEFAULT_CONFIG_JSON = "shadowfaxNotificationConfig.json"
    private const val FCM_KEY = "FCM"
    private const val DEFAULT_CHANNEL_KEY = "DefaultChannel"
    private const val INTEGRATION_TYPE_KEY = "autoIntegration"

    // Data members for token refresh debounce mechanism.
    private var latestUpdatedToken: String = ""
    @JvmField
    val WAITING_TIME = 1000 * 60 * 60 // an hour in ms
    @JvmField
    var lastTokenUpdateTime: Long = System.currentTimeMillis() // in ms

    /**
     * Callback handler instance to be cached on SDK init.
     */
    @get:Synchronized
    @set:Synchronized
    var callbackHandler: Handler? = null

    /**
     * Function used for handling FCM token refresh event.
     *
     * @param token [String] a new FCM token
     */
    @Synchronized
    internal fun doFCMTokenUpdate(token: String) {
        // Record the token before notifying, so the next refresh compares against it.
        latestUpdatedToken = token
        SFXFCMNotification.getInstance().tokenRefreshed(token)
        SFXFCMNotification.getInstance().notifyTokenRefresh(token)
    }

    /**
     * Function used for collecting time used in throttling of token update.
     */
    @VisibleForTesting
    internal fun getCurrentTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Parsing JSON config file to get our default channel.
     * @param context
     * @return [DefaultChannel] our default channel, or null if it can not be parsed
     */
    fun getDefaultChannelFromConfigJson(context: Context, shadowfaxNotificationJson: JSONObject?): DefaultChannel? {
        return shadowfaxNotificationJson?.let {
            try {
                // getJSONObject throws if either section is missing, which yields null. Missing
                // fields inside the section fall back to the optString defaults.
                val defaultChannelDataJson = shadowfaxNotificationJson.getJSONObject(SHADOWFAX_NOTIFICATION_SETTING_KEY).getJSONObject(DEFAULT_CHANNEL_KEY)
                DefaultChannel(
                    defaultChannelDataJson.optString("id", "sdfx.psa_default_channel"),
                    defaultChannelDataJson.optString("name", "General"),
                    defaultChannelDataJson.optString("desc", ""),
                    defaultChannelDataJson.optString("importance", "IMPORTANCE_DEFAULT")
                )
            } catch (e: JSONException) {
                Log.e(TAG, e.toString())
                null
            }
        }
    }

    /**
     * Parsing JSON config file to check if host app depends on Shadowfax to handle integration of FCM.
     * @param context
     * @return [Boolean] yes, if the host app doesn't integrate FCM and depends on Shadowfax to handle FCM.
     */
    fun isFCMAutoIntegration(context: Context, shadowfaxNotificationJson: JSONObject?): Boolean {
        // A null config, a missing section, or a missing or non-boolean autoIntegration value all
        // end up returning true.
        try {
            shadowfaxNotificationJson?.let {
                val configData = shadowfaxNotificationJson.getJSONObject(SHADOWFAX_NOTIFICATION_SETTING_KEY)
                configData?.let {
                    val fcmConfigData = configData.getJSONObject(FCM_KEY)
                    fcmConfigData?.let {
                        return fcmConfigData.getBoolean(INTEGRATION_TYPE_KEY)
                    }
                }
            }
        } catch (e: JSONException) {
            // Do nothing but treat it as true.
        }
        // Return true as default.
        return true
    }

    /**
     * Handle token refresh task on a debounce mechanism to improve performance.
     * @param token
     */
    internal fun onFCMTokenRefresh(token: String) {
        val time = getCurrentTime()
        // Forward only a changed token, or the same token once an hour has passed since the last
        // forward. For example, the same token at 30 minutes is dropped, and at 60 minutes it is
        // sent again.
        if (latestUpdatedToken != token || time - lastTokenUpdateTime >= WAITING_TIME) {
            // The time is stamped before forwarding, so the wait always counts from the start of
            // the last forwarded update.
            lastTokenUpdateTime = time
            doFCMTokenUpdate(token)
        }
    }

    /**
     * Handle app native notification request status change.
     */
    fun onNotifyAppNotificationStatus(isOn: Boolean) {
        SFXFCMNotification.getInstance().notifyNotificationStatus(isOn)
    }

    /**
     * Handle FCM native integration data sharing with notification listener.
     */
    fun onNotifyFCMIntegrationType(isOn: Boolean) {
        SFXFCMNotification.getInstance().notifyIntegrationType(isOn)
    }

    /**
     * Function used for handling FCM notification received event.
     */
    @Synchronized
    fun onSFXcmNotificationTriggered(message: RemoteMessage) {
        SFXFCMNotification.getInstance().notificationReceived(message)
    }
}
