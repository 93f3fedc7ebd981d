/*
 * Receives push messages from the filter and posts each to onMessage through a Handler on the
 * context's main looper. onMessage therefore always runs on the main thread, whatever thread
 * delivered the message.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.os.Handler
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter

/** The "auth" filter's listener: hands each message on to the account library on the main thread. */
internal class PushNotificationListener(
    private val onMessage: (RemoteMessage) -> Unit,
    context: Context
) : ShadowfaxFCMNotificationFilter.INotificationListener {
    private val mainHandler = Handler(context.mainLooper)

    override fun onNotificationReceived(message: RemoteMessage) {
        mainHandler.post { onMessage(message) }
    }
}
