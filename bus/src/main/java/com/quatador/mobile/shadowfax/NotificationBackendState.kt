/*
 * Holds each endpoint's push registration state. NotificationBackendState reads the cached
 * registration id once, when it is constructed. The manager interface stores and fetches such
 * states by endpoint, and the listener is a single-method interface that a Kotlin lambda can
 * implement.
 */
package com.quatador.mobile.shadowfax

import android.content.Context
import android.net.Uri

/**
 * This device's registration with one push backend endpoint: its registration id (as cached when
 * the backend gave it) and the hash of the identifiers it was registered with.
 */
class NotificationBackendState(context: Context, val endpoint: Uri, val lastHashedRegisteredIdentifiers: String) {
    /**
     * Read only at construction; later cache changes do not reach this object.
     */
    val registrationId: String? = ShadowfaxCache.getCachedRegistrationId(context, endpoint)
}

/** Keeps the backend state of each endpoint. */
interface NotificationBackendStateManager {
    fun getNotificationBackendState(endpoint: Uri): NotificationBackendState?
    fun updateNotificationBackendState(endpoint: Uri, newState: NotificationBackendState)
}

/** Hears of each push notification that reaches the SDK, with its backend metadata. */
fun interface NotificationReceivedListener {
    fun onNotificationReceived(metaData: ShadowfaxMetaData?)
}
