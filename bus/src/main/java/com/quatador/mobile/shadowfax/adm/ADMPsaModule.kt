/*
 * Subtype that clearPsaModuleFilter recognises with an is check; the constructor only forwards its
 * arguments to the parent.
 */
package com.quatador.mobile.shadowfax.adm

import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager

class ADMPsaModule : ShadowfaxADMNotificationModule {
    constructor(shadowfaxNotificationManager: ShadowfaxNotificationManager, config: ADMNotificationListenerConfig, mode: Int) : super(shadowfaxNotificationManager, config, mode)
}
