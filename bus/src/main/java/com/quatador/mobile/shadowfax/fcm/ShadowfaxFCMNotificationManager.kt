/*
 * Connects the shared SFXFCMNotification singleton to the Shadowfax notification manager base
 * class. On construction it builds one listener that wraps the manager itself. It registers that
 * listener under "shadowfax-fcm", sets auto mode from isFCMAutoIntegration, and seeds the push
 * token from the singleton. Token refreshes then update the stored token, received messages are
 * forwarded to environment listeners and logged for analytics and PSA, and unhandled messages are
 * logged as discarded. Backend state for each endpoint is read and written through mBEStateMap.
 */
package com.quatador.mobile.shadowfax.fcm

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.NotificationBackendState
import com.quatador.mobile.shadowfax.NotificationReceivedListener
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.ShadowfaxAnalytics
import com.quatador.mobile.shadowfax.ShadowfaxEnvironment
import com.quatador.mobile.shadowfax.ShadowfaxMetaData
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxPSAEventHandler
import com.quatador.mobile.shadowfax.ShadowfaxUtil
import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification
import com.quatador.mobile.shadowfax.messaging.notification.SFXNotificationListener

/**
 * This class is responsible for managing shadowfax push notifications.
 */
class ShadowfaxFCMNotificationManager internal constructor(
    context: Context
) : ShadowfaxNotificationManager(context) {
    private val TAG = "FCMNotificationManager"

    /**
     * Add registered SFXNotificationListener to SFXFCMNotification util
     */
    internal fun doAddListener() {
        // The unchecked cast relies on init assigning sfxNotificationListener from
        // createSFXNotificationListener before this method runs, so that order in init must be
        // kept.
        val sfxNotificationListener =
            sfxNotificationListener as SFXNotificationListener<RemoteMessage>
        SFXFCMNotification.getInstance().addNotificationListener("shadowfax-fcm", sfxNotificationListener)
    }

    internal fun doSetIsAutoMde() {
        setIsAutoModeInEventLogger(isFCMAutoIntegration())
    }

    /**
     * Each tag gets its own wrapper created by createSFXNotificationListener, and
     * removeTokenChangeListener with the same tag unregisters it from the singleton.
     */
    override fun addTokenChangeListener(
        tag: String, tokenChangeListener: Shadowfax.TokenChangeListener
    ): Unit = SFXFCMNotification.getInstance()
            .addNotificationListener(tag, createSFXNotificationListener(tokenChangeListener))

    @VisibleForTesting
    internal fun internalAddFcmTokenChangeListener(
        tag: String, tokenChangeListener: Shadowfax.TokenChangeListener
    ): Unit = addTokenChangeListener(tag, tokenChangeListener)

    @VisibleForTesting
    internal fun internalRemoveFCMTokenChangeListener(tag: String): Unit = removeTokenChangeListener(tag)

    @VisibleForTesting
    override fun createSFXNotificationListener(listener: Shadowfax.TokenChangeListener): SFXNotificationListener<RemoteMessage> {
        return object : SFXNotificationListener<RemoteMessage> {

            private fun getShadowfaxNotificationAnalytics(message: RemoteMessage): HashMap<String, String> {
                return ShadowfaxUtil.getShadowfaxNotificationAnalytics(ShadowfaxUtil.convertFcmMessageToShadowfaxNotificationMessageData(message))
            }

            override fun onIntegrationTypeUpdate(updateToAuto: Boolean) {}

            override fun onTokenRefresh(token: String) {
                setPushToken(token)
                listener.onTokenChange(token)
            }

            override fun onNotificationReceived(remoteMessage: RemoteMessage) {
                // Keeps the metadata built in the loop so the analytics call can reuse it. It
                // stays null when no listeners are registered or every attempt failed, and the
                // analytics call then builds it fresh.
                var fcmMetadata: ShadowfaxMetaData? = null
                ShadowfaxUtil.logRemoteMessage(remoteMessage, "FCM.onNotificationReceived", false)

                if (listener is ShadowfaxFCMNotificationManager) {
                    // Forward the event to every listener registered with the environment
                    val notificationListeners: Map<String, NotificationReceivedListener> = ShadowfaxEnvironment.getNotificationReceivedFromSFXListener()
                    for (notificationListener in notificationListeners.values) {
                        // A failure in one listener, or in building its metadata, is logged and
                        // does not stop delivery to the remaining listeners.
                        try {
                            // ShadowfaxMetaData.from is called again for every listener, so the
                            // value reused later comes from the last successful call.
                            fcmMetadata = ShadowfaxMetaData.from(remoteMessage)
                            notificationListener.onNotificationReceived(fcmMetadata)
                        } catch (t: Throwable) {
                            Log.e(TAG, t.toString())
                            println("+++ $t")
                        }
                    }

                    // Log the received event for impression tracking
                    if (isShfxNotificationReceivedEnabled()) {
                        ShadowfaxAnalytics.logNotificationReceivedEvent(
                            fcmMetadata ?: ShadowfaxMetaData.from(remoteMessage), "text", getShadowfaxNotificationAnalytics(remoteMessage)
                        )
                    }
                    // PSA handlers are notified only when the message converts to notification
                    // data; a null conversion skips the event.
                    val notificationData = ShadowfaxUtil.convertFcmMessageToShadowfaxNotificationMessageData(remoteMessage)
                    if (notificationData != null) {
                        ShadowfaxPSAEventHandler.notify("notification_received", notificationData)
                    }
                }
            }

            override fun onAppNotificationPermissionStatusChange(allowed: Boolean) {}
            override fun onUnhandledNotification(remoteMessage: RemoteMessage) {
                ShadowfaxUtil.logRemoteMessage(remoteMessage, "FCM.onUnhandledNotification", false)
                // Discards are logged only for the manager's own wrapper, with a null first
                // argument and EVENT_ERROR_UNHANDLED as the reason.
                if (listener is ShadowfaxFCMNotificationManager) {
                    val analyticsCustomParams = getShadowfaxNotificationAnalytics(remoteMessage)
                    ShadowfaxAnalytics.logNotificationDiscardedEvent(null, ShadowfaxMetaData.from(remoteMessage), EVENT_ERROR_UNHANDLED, analyticsCustomParams)
                }
            }
        }
    }

    /**
     * Left empty because the manager's own wrapper has already stored the token through
     * setPushToken before it calls this.
     */
    override fun onTokenChange(pushToken: String) {}

    override fun removeTokenChangeListener(tag: String) {
        SFXFCMNotification.getInstance().removeNotificationListener(tag)
    }

    override val serviceType: String
        get() = SERVICE_TYPE_FCM

    @VisibleForTesting
    internal fun getSFXNotificationListener(): SFXNotificationListener<RemoteMessage>? {
        // The safe cast returns null instead of throwing when the field is unset or holds another
        // type.
        return sfxNotificationListener as? SFXNotificationListener<RemoteMessage>
    }

    override fun getNotificationBackendState(endpoint: Uri): NotificationBackendState? {
        return mBEStateMap.get(endpoint)
    }

    override fun updateNotificationBackendState(endpoint: Uri, newState: NotificationBackendState) {
        mBEStateMap.put(endpoint, newState);
    }

    /**
     * The listener must be created before doAddListener registers it. The token is then seeded
     * from the singleton's current value, so the manager has one before any refresh arrives.
     */
    init {
        sfxNotificationListener = createSFXNotificationListener(this)
        doAddListener()
        doSetIsAutoMde()
        setPushToken(SFXFCMNotification.getInstance().pushToken)
    }
}
