/*
 * Module that hands ADM messages and push tokens to SFXADMNotification by direct call. Either
 * constructor passes a non-empty token through setPushToken; injectMessage passes an intent to
 * notificationReceived as if it had been received.
 */
package com.quatador.mobile.shadowfax.adm

import android.content.Intent
import com.quatador.mobile.shadowfax.NotificationModuleSettings
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.messaging.notification.SFXADMNotification

class ShadowfaxADMNotificationInjectionModule : ShadowfaxNotificationModule {
    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager, pushToken: String?, mode: Int) : super(shadowfaxNotificationManager, mode) {
        initShadowfaxADMNotificationInjectionModule(pushToken)
    }

    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager, pushToken: String?, settings: NotificationModuleSettings) : super(shadowfaxNotificationManager, settings) {
        initShadowfaxADMNotificationInjectionModule(pushToken)
    }

    /**
     * Null or empty tokens are skipped, so neither the base module nor SFXADMNotification is told
     * about them.
     */
    private fun initShadowfaxADMNotificationInjectionModule(pushToken: String?) {
        if (pushToken.isNullOrEmpty()) {
            return
        }
        setPushToken(pushToken)
    }

    fun injectMessage(message: Intent) {
        SFXADMNotification.getInstance().notificationReceived(message)
    }

    fun injectPushToken(token: String) {
        setPushToken(token)
    }

    /**
     * The base setter runs first and then tokenRefreshed, so every token, whether it comes from a
     * constructor or from injectPushToken, reaches both.
     */
    override fun setPushToken(pushToken: String) {
        super.setPushToken(pushToken)
        SFXADMNotification.getInstance().tokenRefreshed(pushToken)
    }
}
