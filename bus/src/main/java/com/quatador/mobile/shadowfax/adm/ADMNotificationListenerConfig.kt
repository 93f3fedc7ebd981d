/*
 * Collects notification filters through a builder and hands the resulting list to a config object.
 * ShadowfaxADM later reads that list back from a module's config to unregister each filter by id.
 */
package com.quatador.mobile.shadowfax.adm

import com.quatador.mobile.shadowfax.messaging.notification.SFXADMNotification

class ADMNotificationListenerConfig private constructor() {
    internal var ADMFilterList: List<ShadowfaxADMNotificationFilter> = emptyList()

    class Builder {
        internal val ADMFilterList = ArrayList<ShadowfaxADMNotificationFilter>()

        // Each filter is removed from SFXADMNotification by id before the list is emptied, because
        // clearing first would lose the ids.
        private fun resetNotificationFilter() {
            for (filter in ADMFilterList) {
                SFXADMNotification.getInstance().removeNotificationFilter(filter.id)
            }
            ADMFilterList.clear()
        }

        fun addNotificationFilter(filter: ShadowfaxADMNotificationFilter): Builder {
            ADMFilterList.add(filter)
            return this
        }

        fun build(): ADMNotificationListenerConfig {
            // An empty builder throws IllegalArgumentException here, so every built config holds
            // at least one filter.
            require(ADMFilterList.isNotEmpty()) { "Filters cannot be empty" }
            val config = ADMNotificationListenerConfig()
            // The builder's own ArrayList is handed over, not copied, so later
            // addNotificationFilter calls on this builder also change this config's list.
            config.ADMFilterList = ADMFilterList
            return config
        }
    }
}
