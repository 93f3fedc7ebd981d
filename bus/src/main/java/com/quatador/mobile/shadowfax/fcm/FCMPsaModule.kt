/*
 * Declares an internal FCM module type that adds no behaviour, passing manager, config and
 * priority straight to ShadowfaxFCMNotificationModule.
 */
package com.quatador.mobile.shadowfax.fcm

import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager

/**
 * ShadowfaxFCM casts to this type when clearing PSA filters, so filters of other FCM modules are
 * left in place.
 */
internal class FCMPsaModule(shadowfaxNotificationManager: ShadowfaxNotificationManager,
                            config: FCMNotificationListenerConfig,
                            priority: Int) :
        ShadowfaxFCMNotificationModule(shadowfaxNotificationManager, config, priority)
