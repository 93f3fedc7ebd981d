/*
 * Links account push messages to the Shadowfax FCM service. Construction sets up the notification
 * filter, a PushMessageHandler and a CometManager. Token registration builds, on first use, a
 * notification module whose filter lets through only messages whose meta.topic is "auth". Those
 * messages go to handleMessage, which passes the inner "data" JSON to the handler. Push tokens
 * from the module are sent to the AccountManager now and again on each change, and registration
 * runs on a background executor.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.fcm.FCMNotificationListenerConfig
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter
import executor.BackgroundExecutor
import logging.Breadcrumbs
import logging.NavGraph
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles registration of token changes and notification data using shadowfax push service.
 */
internal open class NotificationManagerShadowfax(private val context: Context) : INotificationManager {
    /**
     * Set to true before initPushService runs, so only the first registration through
     * registerTokenListener builds the module.
     */
    private val pushServiceInitializedFlag = AtomicBoolean(false)
    /**
     * Assigned only in initPushService; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var shadowfaxModule: ShadowfaxNotificationModule
    internal var handler: PushMessageHandler
    internal lateinit var cometManager: CometManager

    /**
     * NotificationFilter is initialized first because handleMessage later calls
     * NotificationFilter.track.
     */
    init {
        NotificationFilter.initialize(context)
        handler = PushMessageHandler(context)
        initCometManager()
    }

    private fun initCometManager() {
        NavGraph.configure(context, Breadcrumbs.Severity.ERROR)
        cometManager = CometManager(context)
    }

    override fun subscribe(account: Account) {
        cometManager.register(context, account)
    }

    // called for all notifications that go through shadowfax
    // but only auth topic parses into a message and handled
    private fun handleMessage(message: RemoteMessage) {
        val data = message.data

        // A message missing either the "meta" or the "data" key is dropped without any tracking.
        val metaStr = data["meta"] ?: return
        val messageContentStr = data["data"] ?: return

        try {
            val meta = JSONObject(metaStr)

            // optString returns "" when "topic" is absent, so such meta fails this check and the
            // message is skipped.
            if ("auth" == meta.optString("topic")) {
                NotificationFilter.track(
                    context,
                    "phnx_account_key_notification_received_push",
                    meta
                )

                // The data string is parsed only after tracking, so a malformed "data" payload is
                // still tracked as received before the catch swallows the JSONException.
                handler.handle(JSONObject(messageContentStr))
            }
        } catch (e: JSONException) {
            // malformed payloads are ignored
        }
    }

    @VisibleForTesting
    fun createListenerForPush(): ShadowfaxFCMNotificationFilter.INotificationListener {
        // Wraps handleMessage as the callback that the topic filter in
        // createPushNotificationModule invokes.
        return PushNotificationListener(
            { handleMessage(it) },
            context
        )
    }

    @VisibleForTesting
    fun createPushNotificationModule(): ShadowfaxNotificationModule {
        // create the filter
        val topicFilter = ShadowfaxFCMNotificationFilter()
            .withNextPath("meta")
            .withNextPath("topic")
            .withEqual("auth")

        // attach the listener
        topicFilter.setNotificationListener(createListenerForPush())

        // use a cfg to apply the filter
        val configuration = FCMNotificationListenerConfig.Builder()
            .addNotificationFilter(topicFilter)
            .build()

        // return the module
        return ShadowfaxFCM.getInstance(context).createNotificationModule(configuration)
    }

    private fun registerTokenListener(authManager: AccountManager) {
        // compareAndSet lets exactly one caller move the flag from false to true and run
        // initPushService.
        if (pushServiceInitializedFlag.compareAndSet(false, true)) {
            initPushService()
        }
        // The current token is forwarded only when it is non-empty; a null or "" token is skipped
        // until the change listener reports one.
        if (shadowfaxModule.pushToken.isNullOrEmpty().not()) {
            authManager.setPushToken(shadowfaxModule.pushToken)
        }
        val listener = Shadowfax.TokenChangeListener { token -> updatePushToken(authManager, token) }
        // Later token changes reach updatePushToken, which applies the same non-empty rule.
        shadowfaxModule.registerTokenChangeListener("YAK", listener)
        Telemetry.getInstance().logEvent("phnx_account_key_shfx_init_success", null)
    }

    /**
     * Update the push token with the given new token value
     * @param authManager authManager
     * @param newToken new token value that arrive
     */
    private fun updatePushToken(authManager: AccountManager, newToken: String?) {
        if (newToken.isNullOrEmpty().not()) {
            authManager.setPushToken(newToken)
        }
    }

    /**
     * Returns the flag object itself, not a snapshot, so callers see later changes.
     */
    val isPushServiceInitialized: AtomicBoolean
        get() = pushServiceInitializedFlag

    open fun initPushService() {
        ShadowfaxFCM.getInstance(context)
        shadowfaxModule = createPushNotificationModule()
    }

    fun registerPushTokenChangeListener(authManager: AccountManager) {
        // The caller returns before the token is set, because the whole registration runs on the
        // background executor.
        BackgroundExecutor.get().execute { registerTokenListener(authManager) }
    }

    companion object
}
