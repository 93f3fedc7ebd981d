/*
 * Wraps ADM push messages, which arrive as Intents: convertToJson reads the intent's extras and
 * builds a JSON object from each String-valued entry via SFXCoreUtils. It returns null, with a log
 * line, when extras are missing or conversion throws. One shared instance comes from getInstance.
 * tokenRefreshed only stores the token, and no default filter is supplied.
 */
package com.quatador.mobile.shadowfax.messaging.notification

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.quatador.mobile.shadowfax.messaging.util.SFXCoreUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Shadowfax ADM message wrapper class.
 */
class SFXADMNotification private constructor() : SFXNotification<Intent>() {

    var isADMAutoIntegration: Boolean = false
        internal set

    init {
        // This runs after the property initializer above, so it always passes false; setting
        // isADMAutoIntegration later does not call it again.
        notifyIntegrationType(isADMAutoIntegration)
    }

    /**
     * Convert ADM message bundle to JSON.
     */
    @Throws(JSONException::class)
    internal fun convertBundleToJson(bundle: Bundle?): JSONObject {
        bundle ?: return JSONObject()
        val admPayload = mutableMapOf<String, String>()
        // Bundle.getString yields null for values that are not Strings, so such entries are
        // dropped; a bundle holding only numbers gives an empty object.
        bundle.keySet().forEach { key: String ->
            bundle.getString(key)?.let {
                admPayload.put(key, it)
            }
        }
        return SFXCoreUtils.convertMapToJson(admPayload)
    }

    override fun defaultNotificationFilter(): SFXNotificationFilter<Intent>? {
        // Not filter for now.
        return null
    }

    /**
     * Function used for testing.
     */
    @VisibleForTesting
    internal fun doConvertJson(message: Intent): JSONObject? {
        return convertToJson(message)
    }

    /**
     * Function used for testing.
     */
    @VisibleForTesting
    internal fun getDefaultNotificationFilter(): SFXNotificationFilter<Intent>? = defaultNotificationFilter()

    override fun tokenRefreshed(token: String) {
        this.token = token
    }

    override fun convertToJson(message: Intent): JSONObject? {
        message.extras?.let {
            try {
                // Any Throwable, including the declared JSONException, is logged and the method
                // falls through to return null.
                return convertBundleToJson(it)
            } catch (th: Throwable) {
                Log.e(TAG, "Can not parse ADM message")
            }
        } ?: run {
            Log.w(TAG, "ADM message doesn't contain extra")
        }
        return null
    }

    companion object {
        private const val TAG = "SFXADMNotification"

        /**
         * Shared Shadowfax ADM instance.
         */
        @Volatile
        internal var sInstance: SFXADMNotification? = null

        /**
         * Lazily creates the shared instance with double-checked locking.
         */
        @JvmStatic
        fun getInstance(): SFXADMNotification {
            // The unlocked volatile check skips locking once the instance exists; the second check
            // inside the lock stops two racing threads from each creating one.
            if (sInstance == null) {
                synchronized(SFXADMNotification::class.java) {
                    if (sInstance == null) {
                        sInstance = SFXADMNotification()
                    }
                }
            }
            return sInstance!!
        }
    }
}
