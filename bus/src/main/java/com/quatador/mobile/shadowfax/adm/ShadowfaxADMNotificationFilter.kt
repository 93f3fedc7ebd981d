/*
 * Wraps an SFXNotificationFilter builder for intents with a chain of match steps and a listener to
 * call when a notification matches. Each with method forwards to the builder and returns this
 * filter, so calls chain. The id is what ShadowfaxADM and the config builder pass to
 * removeNotificationFilter.
 */
package com.quatador.mobile.shadowfax.adm

import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.quatador.mobile.shadowfax.messaging.notification.SFXNotificationFilter

class ShadowfaxADMNotificationFilter {
    @JvmField
    var notificationListener: INotificationListener? = null

    @JvmField
    @VisibleForTesting
    internal var id: String = ""
    internal val builder: SFXNotificationFilter.Builder<Intent>

    fun withEqual(equalNode: String): ShadowfaxADMNotificationFilter {
        builder.withEqual(equalNode)
        return this
    }

    fun withNextPath(pathNode: String): ShadowfaxADMNotificationFilter {
        builder.withNextPath(pathNode)
        return this
    }

    fun setNotificationListener(listener: INotificationListener) {
        this.notificationListener = listener
    }

    interface INotificationListener {
        fun onNotificationReceived(intent: Intent)
    }

    /**
     * The no-argument form starts a fresh builder; the other form uses the builder passed in as it
     * is.
     */
    constructor() {
        builder = SFXNotificationFilter.Builder()
    }

    constructor(builder: SFXNotificationFilter.Builder<Intent>) {
        this.builder = builder
    }
}
