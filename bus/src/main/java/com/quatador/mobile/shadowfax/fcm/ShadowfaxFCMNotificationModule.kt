/*
 * Registers the app's FCM notification filters with the shared SFXFCMNotification singleton. Both
 * constructors store the config and register every filter in its FCMFilterList. Each filter's
 * builder gets a listener that cancels the old active notification and then hands the message to
 * the filter's own notification listener. The id returned by registration is written back onto the
 * filter.
 */
package com.quatador.mobile.shadowfax.fcm

import androidx.annotation.VisibleForTesting

import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.NotificationModuleSettings
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification
import com.quatador.mobile.shadowfax.messaging.notification.SFXNotificationFilterListener

/**
 * Entry point for Shadowfax Notification Listeners
 */
open class ShadowfaxFCMNotificationModule : ShadowfaxNotificationModule {

    internal var config: FCMNotificationListenerConfig? = null

    constructor(
        shadowfaxNotificationManager: ShadowfaxNotificationManager, config: FCMNotificationListenerConfig, envs: Int
    ) : super(shadowfaxNotificationManager, envs) {
        initShadowfaxFCMNotificationModule(config)
    }

    constructor(
        shadowfaxNotificationManager: ShadowfaxNotificationManager, config: FCMNotificationListenerConfig,
        settings: NotificationModuleSettings
    ) : super(shadowfaxNotificationManager, settings) {
        initShadowfaxFCMNotificationModule(config)
    }

    private fun initShadowfaxFCMNotificationModule(
        config: FCMNotificationListenerConfig
    ) {
        this.config = config
        addSFXNotificationFilterListeners(config.FCMFilterList)
    }

    @VisibleForTesting
    internal fun addSFXNotificationFilterListeners(filterList: List<ShadowfaxFCMNotificationFilter>): Unit {
        val sfxfcmNotificationInstance = SFXFCMNotification.getInstance();
        for (filterHolder in filterList) {
            val builder = filterHolder.builder
            // The holder's notificationListener is read at delivery time, not at registration. If
            // it is null then, the message is ignored and the old notification is not cancelled.
            builder.withListener(SFXNotificationFilterListener<RemoteMessage> {
                val listener = filterHolder.notificationListener
                if (listener != null) {
                    // Cancel the old notification if it's active
                    cancelOldActiveNotification()
                    listener.onNotificationReceived(it)
                }
            })
            // The registration id overwrites any earlier id on the holder, so registering the same
            // holder twice leaves only the latest id.
            filterHolder.id = sfxfcmNotificationInstance.addNotificationFilter(builder.build())
        }
    }
}
