package com.quatador.mobile.shadowfax

/**
 * Shadowfax specific callback interface
 * Use this for any Shadowfax callbacks
 */
interface ShadowfaxNotificationListener {

    /**
     * Notification events
     *
     * @param event - message event
     * @param notificationData - user payload
     */
    fun onEvent(event: String, notificationData: ShadowfaxNotificationMessageData): Boolean

    /**
     * If app doesn't want Shadowfax to display the notification (say your client only wants
     * data notifications), then return false from this function
     */
    fun shouldShadowfaxDisplayNotification(tag: String, notificationData: ShadowfaxNotificationMessageData): Boolean {
        // Defaults to true, so listeners that do not override this keep every notification
        // displayed.
        return true
    }
}
