package com.quatador.mobile.shadowfax.adm

import android.content.Intent

import androidx.annotation.VisibleForTesting

import com.quatador.mobile.shadowfax.NotificationModuleSettings
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.messaging.notification.SFXADMNotification

/**
 * This class is used to give access to developers to perform task on receipt of ADM notification
 */
open class ShadowfaxADMNotificationModule : ShadowfaxNotificationModule {
    
    /**
     * Null until the shared init step runs; both constructors call it, so it is set once
     * construction finishes.
     */
    internal var config: ADMNotificationListenerConfig? = null

    /**
     * Base Notification Module
     * @param shadowfaxNotificationManager an instance of @see ShadowfaxNotificationManager
     * @param config an instance of @see ADMNotificationListenerConfig
     */
    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager, config: ADMNotificationListenerConfig, priority: Int) : super(shadowfaxNotificationManager, priority) {
        initShadowfaxADMNotificationModule(config)
    }

    private fun initShadowfaxADMNotificationModule(config: ADMNotificationListenerConfig) {
        // The config is stored before any filter is registered, so it is present by the time
        // filters can fire.
        this.config = config
        addSFXNotificationFilterListeners(config.ADMFilterList)
    }

    /**
     * Adds all the [SFXADMNotification] filters to [SFXADMNotification] object
     * @param filterList list of filters set by developer. May not be null.
     */
    @VisibleForTesting
    internal fun addSFXNotificationFilterListeners(filterList: List<ShadowfaxADMNotificationFilter>) {
        val sfxADMNotification = SFXADMNotification.getInstance()

        // Duplicate entries are not skipped: a filter listed twice is registered twice. Each
        // entry's id is overwritten by the new registration.
        filterList.forEach { filter ->
            filter.builder.withListener { intent: Intent ->
                filter.notificationListener?.let { notificationListener ->
                    cancelOldActiveNotification()
                    notificationListener.onNotificationReceived(intent)
                }
            }
            // The id returned by SFXADMNotification replaces the filter's own id, so it can later
            // be used to remove that filter.
            filter.id = sfxADMNotification.addNotificationFilter(filter.builder.build())
        }
    }

    /**
     * Base Notification Module
     * @param shadowfaxNotificationManager an instance of @see ShadowfaxNotificationManager
     * @param config an instance of @see ADMNotificationListenerConfig
     * @param settings an instance of @see NotificationModuleSettings
     */
    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager, config: ADMNotificationListenerConfig, settings: NotificationModuleSettings) : super(shadowfaxNotificationManager, settings) {
        initShadowfaxADMNotificationModule(config)
    }
}
