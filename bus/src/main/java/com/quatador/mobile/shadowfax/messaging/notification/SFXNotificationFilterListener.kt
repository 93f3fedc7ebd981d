package com.quatador.mobile.shadowfax.messaging.notification

/**
 * T matches the message type of the filter, such as Intent for ADM.
 */
fun interface SFXNotificationFilterListener<T> {
    /**
     * Callback function when filter get met.
     */
    fun onNotificationReceived(message: T)
}
