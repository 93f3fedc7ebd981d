package com.quatador.mobile.shadowfax.fcm

import androidx.annotation.VisibleForTesting

import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification

/**
 * Private constructor: instances only come from Builder.build().
 */
class FCMNotificationListenerConfig private constructor() {
    /**
     * The list should contain all the "FCM Notification Filter" objects which is a way to dispatch messages
     * to the right recipient when the app is in foreground. It provides an alternative to registering your
     * receiver in each individual Activity/Fragment you have in your application.
     * Workflow:
     * 1. Create instances of ShadowfaxFCMNotificationFilters;
     * 2. Define the behavior you wish to perform when the notification arrives on the callback function
     *     "onNotificationReceived" for every filter;
     * 3. Add each filter to the list of filters here.
     */
    @VisibleForTesting
    internal var FCMFilterList: List<ShadowfaxFCMNotificationFilter> = emptyList()

    class Builder {
        internal val FCMFilterList = ArrayList<ShadowfaxFCMNotificationFilter>()

        /**
         * Resets all the existing [SFXFCMNotification] filters and clears {@link FCMFilterList}
         */
        private fun resetNotificationFilter(): Builder {
            FCMFilterList.forEach {
                val sfxFCMNotification = SFXFCMNotification.getInstance()
                sfxFCMNotification.removeNotificationFilter(it.id)
            }
            FCMFilterList.clear()
            return this
        }

        // No duplicate check: adding the same filter twice keeps both entries.
        fun addNotificationFilter(shadowfaxFCMNotificationFilter: ShadowfaxFCMNotificationFilter): Builder {
            FCMFilterList.add(shadowfaxFCMNotificationFilter)
            return this
        }

        fun build(): FCMNotificationListenerConfig {
            // Throws IllegalArgumentException when no filter was added.
            require(FCMFilterList.isNotEmpty()) {"Filters cannot be empty"}
            return FCMNotificationListenerConfig().apply {
                // The config keeps the builder's own ArrayList, not a copy. Later adds on the
                // builder show up in the config, and ShadowfaxFCM.clearPsaModuleFilter relies on
                // casting it back to ArrayList.
                FCMFilterList = this@Builder.FCMFilterList
            }
        }
    }
}
