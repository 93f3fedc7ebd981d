package com.quatador.mobile.shadowfax.fcm

import androidx.annotation.VisibleForTesting

import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.NotificationModuleSettings
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification

/**
 * This class is used to give access to developers to perform task on receipt of FCM notification
 */
class ShadowfaxFCMNotificationInjectionModule: ShadowfaxNotificationModule {

    /**
     * Base Notification Module
     * @param shadowfaxNotificationManager an instance of @see ShadowfaxNotificationManager
     * @param pushToken initial push token, ignored when null or empty
     * @param priority process priority of the module. can be lower, high or immediate
     */
    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager,
                pushToken: String?,
                priority: Int
    ): super(shadowfaxNotificationManager, priority) {
        initShadowfaxFCMNotificationInjectionModule(pushToken)
    }

    @VisibleForTesting
    internal fun initShadowfaxFCMNotificationInjectionModule(pushToken: String?) {
        // A null or empty token is skipped, so neither super nor SFXFCMNotification ever receives
        // a blank token at construction.
        if (!pushToken.isNullOrEmpty()) {
            setPushToken(pushToken)
        }
    }

    /**
     * This method helps to inject remote push notifications from code
     * @param message should not be null
     */
    fun injectMessage(message: RemoteMessage) {
        // Injected messages go through the same SFXFCMNotification entry point as received ones,
        // so every registered filter sees them.
        SFXFCMNotification.getInstance().notificationReceived(message)
    }

    /**
     * This is to indicate that the push token has been refreshed.
     * It is used to update the push id everywhere that makes sense.
     */
    fun injectPushToken(token: String) {
        // Unlike the constructor, there is no empty check here. Any string given is forwarded as
        // the token.
        setPushToken(token)
    }

    override fun setPushToken(pushToken: String) {
        // The base class stores the token first; SFXFCMNotification is told about the refresh only
        // after that.
        super.setPushToken(pushToken)
        // Notify the SFX FCM Notification that the push token was refreshed
        SFXFCMNotification.getInstance().tokenRefreshed(pushToken)
    }

    /**
     * Base Notification Module
     * @param shadowfaxNotificationManager an instance of @see ShadowfaxNotificationManager
     * @param pushToken initial push token, ignored when null or empty
     * @param moduleSettings an instance of @see NotificationModuleSettings
     */
    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager,
                pushToken: String?,
                moduleSettings: NotificationModuleSettings
    ): super(shadowfaxNotificationManager, moduleSettings) {
        initShadowfaxFCMNotificationInjectionModule(pushToken)
    }

}
