package com.quatador.mobile.shadowfax.messaging.notification

/**
 * T is the platform message type. The token and Boolean callbacks carry no message. The
 * integration-type value is the auto-integration flag, and ADM sends false at creation.
 */
interface SFXNotificationListener<T> {
    /**
     * Callback function when any push notification has been received and being handled.
     * For data message, Shadowfax handles it so it's not exposed to app layer.
     * For show notification message, SDK will also handle showing notification internally,
     * and respond callback to app.
     */
    fun onNotificationReceived(message: T)

    /**
     * Callback function when Shadowfax captures proprietary push notification that has not been filters.
     * Only Apply to ADM push notification because ADM requires FCM coexisting.
     */
    fun onUnhandledNotification(message: T)

    /**
     * Callback function when a new FCM push token has arrived to enable push notification.
     */
    fun onTokenRefresh(token: String)

    /**
     * Callback function when a new notification setting has been changed
     */
    fun onAppNotificationPermissionStatusChange(isOn: Boolean)

    /**
     * Callback function when integration type has changed
     */
    fun onIntegrationTypeUpdate(integrationType: Boolean)
}
