/*
 * A Firebase messaging service that logs each incoming FCM message and each new registration token
 * at verbose level and passes them straight on to SFXNotificationManager.
 */
package com.quatador.mobile.shadowfax.messaging.fcm

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.messaging.internal.SFXNotificationManager

class SFXMessageListenerService : FirebaseMessagingService() {
    companion object {
        private const val TAG: String = "FMessageListenerService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.v(TAG, "FXMessageListenerService.onMessageReceived(), FCM message received")
        SFXNotificationManager.onSFXcmNotificationTriggered(remoteMessage)
    }

    /**
     * Firebase calls this whenever it issues a new registration token.
     */
    override fun onNewToken(token: String) {
        Log.v(TAG, "FXMessageListenerService.onNewToken(), FCM token received")
        SFXNotificationManager.onFCMTokenRefresh(token)
    }
}
