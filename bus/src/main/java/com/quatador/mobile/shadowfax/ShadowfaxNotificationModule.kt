/*
 * Gives the apps' notification modules their access to the platform's notification manager, and
 * forwards each call straight to it. Modules read or set the push token, add or remove token
 * listeners by tag, and cancel the old active notification. Each module carries a
 * NotificationModuleSettings that holds its priority.
 */
package com.quatador.mobile.shadowfax

/**
 * Base of the notification modules an app creates through ShadowfaxFCM/ShadowfaxADM: it reaches
 * the platform's notification manager for the push token, token listeners and active
 * notifications.
 */
open class ShadowfaxNotificationModule {
    protected val shadowfaxNotificationManager: ShadowfaxNotificationManager
    val settings: NotificationModuleSettings

    /**
     * Wraps a bare priority in new NotificationModuleSettings.
     */
    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager, priority: Int) :
            this(shadowfaxNotificationManager, NotificationModuleSettings(priority))

    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager, settings: NotificationModuleSettings) {
        this.shadowfaxNotificationManager = shadowfaxNotificationManager
        this.settings = settings
    }

    /** The latest push token, or null before there is one. */
    val pushToken: String?
        get() = shadowfaxNotificationManager.getPushToken()

    /**
     * Open so that a module can react to a new token; the base class only passes it on to the
     * manager.
     */
    open fun setPushToken(pushToken: String) {
        shadowfaxNotificationManager.setPushToken(pushToken)
    }

    fun registerTokenChangeListener(tag: String, listener: Shadowfax.TokenChangeListener) {
        shadowfaxNotificationManager.internalAddTokenChangeListener(tag, listener)
    }

    /**
     * Removes the listener by the same tag that was used to register it.
     */
    fun unregisterTokenChangeListener(tag: String) {
        shadowfaxNotificationManager.internalRemoveTokenChangeListener(tag)
    }

    fun cancelOldActiveNotification() {
        shadowfaxNotificationManager.cancelOldActiveNotification()
    }
}

/** How a notification module runs: its priority, 1 (lower), 2 (high) or 3 (immediate). */
class NotificationModuleSettings @JvmOverloads constructor(val priority: Int = 1)
