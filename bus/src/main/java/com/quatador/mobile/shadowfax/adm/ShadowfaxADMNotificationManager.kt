/*
 * Bridges SFXADMNotification callbacks into Shadowfax listeners, analytics and PSA events. At
 * construction it builds one SFXNotificationListener around itself, registers it under
 * SHADOWFAX_ADM, records whether ADM auto integration is on, and copies the current push token.
 * The listener does its full received and unhandled handling only when it wraps this manager
 * class; listeners built for other TokenChangeListeners just log intents and pass token refreshes
 * on. Backend states are kept per endpoint Uri in mBEStateMap.
 */
package com.quatador.mobile.shadowfax.adm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.quatador.mobile.shadowfax.NotificationBackendState
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.ShadowfaxAnalytics
import com.quatador.mobile.shadowfax.ShadowfaxEnvironment
import com.quatador.mobile.shadowfax.ShadowfaxMetaData
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxPSAEventHandler
import com.quatador.mobile.shadowfax.ShadowfaxUtil
import com.quatador.mobile.shadowfax.messaging.notification.SFXADMNotification
import com.quatador.mobile.shadowfax.messaging.notification.SFXNotificationListener

class ShadowfaxADMNotificationManager(context: Context) : ShadowfaxNotificationManager(context) {
    private val TAG = "ADMNotificationManager"

    /**
     * The listener has to be assigned before doAddListener registers it.
     */
    init {
        sfxNotificationListener = createSFXNotificationListener(this)
        doAddListener()
        doSetIsAutoMde()
        // Starts from whatever token SFXADMNotification already holds, and that token may be null.
        setPushToken(SFXADMNotification.getInstance().pushToken)
    }

    override val serviceType: String
        get() = SERVICE_TYPE_ADM

    /**
     * Each tag gets its own wrapper. Because the wrapper is not built around this manager, it
     * ignores received and unhandled intents beyond logging them and only forwards token refreshes
     * to tokenChangeListener.
     */
    override fun addTokenChangeListener(tag: String, tokenChangeListener: Shadowfax.TokenChangeListener) {
        val notificationListener = createSFXNotificationListener(tokenChangeListener)
        SFXADMNotification.getInstance().addNotificationListener(tag, notificationListener)
    }

    /**
     * Left empty because, for the manager's own listener, onTokenRefresh has already stored the
     * token with setPushToken before calling this.
     */
    override fun onTokenChange(pushToken: String) {}
    override fun removeTokenChangeListener(tag: String) {
        SFXADMNotification.getInstance().removeNotificationListener(tag)
    }

    override fun createSFXNotificationListener(listener: Shadowfax.TokenChangeListener): SFXNotificationListener<Intent> {
        return object : SFXNotificationListener<Intent> {
            override fun onNotificationReceived(intent: Intent) {
                ShadowfaxUtil.logIntent(intent, "AMD.onNotificationReceived", false)

                // Wrappers built for other TokenChangeListeners stop here after logging.
                if (listener !is ShadowfaxADMNotificationManager) {
                    return
                }

                // Notify SHADOWFAX notification listeners
                var metaData: ShadowfaxMetaData? = null
                for ((_, value) in ShadowfaxEnvironment.getNotificationReceivedFromSFXListener()) {
                    try {
                        metaData = ShadowfaxMetaData.from(intent)
                        value.onNotificationReceived(metaData)
                    } catch (t: Throwable) {
                        Log.e(TAG, t.toString())
                    }
                }
                if (isShfxNotificationReceivedEnabled()) {
                    ShadowfaxAnalytics.logNotificationReceivedEvent(
                        metaData ?: ShadowfaxMetaData.from(intent),
                        "text",
                        getShadowfaxNotificationAnalytics(intent)
                    )
                }

                // A null conversion result sends no PSA event.
                val shfxMessageData = ShadowfaxUtil.convertADMMessageToShadowfaxNotificationMessageData(intent)
                if (shfxMessageData != null) {
                    ShadowfaxPSAEventHandler.notify(
                        "notification_received",
                        shfxMessageData
                    )
                }
            }

            /**
             * Converts the intent again instead of reusing shfxMessageData, and passes the result
             * on even when it is null.
             */
            private fun getShadowfaxNotificationAnalytics(intent: Intent): HashMap<String, String> {
                val shadowfaxNotificationMessage =
                    ShadowfaxUtil.convertADMMessageToShadowfaxNotificationMessageData(
                        intent
                    )
                return ShadowfaxUtil.getShadowfaxNotificationAnalytics(shadowfaxNotificationMessage)
            }

            override fun onUnhandledNotification(intent: Intent) {
                ShadowfaxUtil.logIntent(intent, "AMD.onUnhandledNotification", false)
                if (listener !is ShadowfaxADMNotificationManager) {
                    return
                }
                val shadowfaxNotificationAnalytics = getShadowfaxNotificationAnalytics(intent)
                // Unhandled intents are logged as discarded with EVENT_ERROR_UNHANDLED and a null
                // first argument.
                ShadowfaxAnalytics.logNotificationDiscardedEvent(
                    null,
                    ShadowfaxMetaData.from(intent),
                    EVENT_ERROR_UNHANDLED,
                    shadowfaxNotificationAnalytics
                )
            }

            /**
             * Runs in every wrapper, including those for other listeners: the token is stored on
             * this manager first, and then the wrapped listener is told. For the manager's own
             * listener, that second call is the empty onTokenChange.
             */
            override fun onTokenRefresh(token: String) {
                setPushToken(token)
                listener.onTokenChange(token)
            }

            /**
             * Integration type and permission changes are not acted on by this listener.
             */
            override fun onIntegrationTypeUpdate(autoIntegration: Boolean) {
            }

            override fun onAppNotificationPermissionStatusChange(enabled: Boolean) {
            }
        }
    }

    @VisibleForTesting
    internal fun getSFXNotificationListener(): SFXNotificationListener<Intent>? {
        // Returns null instead of throwing if the field holds some other type. Generic type
        // arguments are not checked at runtime, so only the interface is tested.
        return sfxNotificationListener as? SFXNotificationListener<Intent>
    }

    /**
     * Uses the fixed SHADOWFAX_ADM tag on the same SFXADMNotification instance where
     * addTokenChangeListener registers its wrappers under caller-chosen tags.
     */
    internal fun doAddListener() {
        SFXADMNotification.getInstance().addNotificationListener(
            ShadowfaxADM.SHADOWFAX_ADM,
            sfxNotificationListener as SFXNotificationListener<Intent>
        )
    }

    /**
     * The auto integration flag is read once, at construction; because onIntegrationTypeUpdate is
     * empty, later changes do not reach the event logger through this class.
     */
    internal fun doSetIsAutoMde() {
        setIsAutoModeInEventLogger(SFXADMNotification.getInstance().isADMAutoIntegration)
    }

    /**
     * The latest state for an endpoint replaces any earlier one; an endpoint that was never
     * updated reads back as null.
     */
    override fun updateNotificationBackendState(
        endpoint: Uri,
        newState: NotificationBackendState
    ) {
        mBEStateMap[endpoint] = newState
    }

    override fun getNotificationBackendState(endpoint: Uri): NotificationBackendState? {
        return mBEStateMap[endpoint]
    }
}
