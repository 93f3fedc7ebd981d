/*
 * Serves FCM messages to SFXNotification as a process-wide singleton. It reads each message's data
 * map as JSON, keeps the latest token, and has no default filter. Because of that, a message that
 * no filter matches reaches the listeners as unhandled.
 */
package com.quatador.mobile.shadowfax.messaging.notification

import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.messaging.util.SFXCoreUtils
import org.json.JSONObject

/** Shadowfax FCM message wrapper: a message's data map read as JSON. */
class SFXFCMNotification private constructor() : SFXNotification<RemoteMessage>() {

    /**
     * Only stores the token; listeners hear of it only through notifyTokenRefresh.
     */
    override fun tokenRefreshed(token: String) {
        this.token = token
    }

    override fun convertToJson(message: RemoteMessage): JSONObject? = SFXCoreUtils.convertMapToJson(message.data)

    override fun defaultNotificationFilter(): SFXNotificationFilter<RemoteMessage>? = null

    companion object {
        @Volatile
        private var sInstance: SFXFCMNotification? = null

        @JvmStatic
        fun getInstance(): SFXFCMNotification = sInstance ?: synchronized(SFXFCMNotification::class.java) {
            sInstance ?: SFXFCMNotification().also { sInstance = it }
        }
    }
}
