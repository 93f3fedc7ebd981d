package com.quatador.mobile.shadowfax.fcm

import android.annotation.SuppressLint
import android.content.Context

import androidx.annotation.VisibleForTesting

import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.NotificationModuleSettings
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.ShadowfaxPSANotification
import com.quatador.mobile.shadowfax.messaging.notification.SFXFCMNotification

/**
 * This class allows you to set the triggers to update the configuration of your Shadowfax SDK
 * based on real time events; also provides utilities to gather pararameters of your device and application
 */
@Suppress("unused")
class ShadowfaxFCM: Shadowfax {

    /**
     * Registers the process lifecycle events and starts the default PSA module that captures
     * notifications arriving on the "sfx_gen" path
     * @param context the application context
     */
    private constructor(context: Context) : super(context, ShadowfaxFCMNotificationManager(context)) {
        super.registerProcessLifeCycleEvents(context, mShadowfaxNotificationManager)

        // The default PSA module starts at the lower priority (1). setupPsaModule(true) gives it
        // 2.
        setupPsaModule(false)
    }

    @VisibleForTesting
    fun getShadowfaxFCMNotificationManager(): ShadowfaxNotificationManager {
        return mShadowfaxNotificationManager
    }

    @VisibleForTesting
    internal fun getPsaHandler(): ShadowfaxPSANotification {
        return mPsaHandler
    }

    @VisibleForTesting
    internal fun getPsaModule(): ShadowfaxNotificationModule? {
        return getPSAModule()
    }

    /**
     * Removes the filters of the PSA module from [SFXFCMNotification] and clears its filter list
     */
    @VisibleForTesting
    protected fun clearPsaModuleFilter() {
        (getPsaModule() as? FCMPsaModule)?.config?.let { config ->
            val list = config.FCMFilterList as ArrayList<ShadowfaxFCMNotificationFilter>
            // Each filter is unregistered by the id stored when it was added. The list is cleared
            // afterwards, so no stale ids stay in the config.
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val filter = iterator.next()
                SFXFCMNotification.getInstance().removeNotificationFilter(filter.id)
            }
            list.clear()
        }
    }

    @VisibleForTesting
    internal fun setupPsaModule(highPriority: Boolean) {
        val listener = object: ShadowfaxFCMNotificationFilter.INotificationListener {
            override fun onNotificationReceived(message: RemoteMessage) {
                // Every message matching the PSA filter is handed to mPsaHandler.
                mPsaHandler.onNotificationReceived(message)
            }
        }
        val filter = ShadowfaxFCMNotificationFilter().apply {
            // This filter only matches messages on the "sfx_gen" path.
            withNextPath("sfx_gen")
            notificationListener = listener
        }
        val config = FCMNotificationListenerConfig.Builder()
                .addNotificationFilter(filter)
                .build()
        // highPriority maps to 2, otherwise 1. The same values are the defaults used by the
        // create* overloads below.
        val priority = if (highPriority) 2 else 1
        val psaModule = FCMPsaModule(mShadowfaxNotificationManager, config, priority)

        // The new module is handed to setPSAModule, which is what getPsaModule() reads back.
        setPSAModule(psaModule)
    }

    /**
     * Priority defaults to 1. A null or empty user id is ignored by the module's constructor.
     */
    fun createNotificationInjectionModule(shadowfaxUserId: String?): ShadowfaxFCMNotificationInjectionModule {
        return ShadowfaxFCMNotificationInjectionModule(
            mShadowfaxNotificationManager, shadowfaxUserId, 1
        )
    }

    fun createNotificationInjectionModule(shadowfaxUserId: String?, priority: Int): ShadowfaxFCMNotificationInjectionModule {
        return ShadowfaxFCMNotificationInjectionModule(mShadowfaxNotificationManager, shadowfaxUserId, priority)
    }

    fun createNotificationInjectionModule(shadowfaxUserId: String?, settings: NotificationModuleSettings): ShadowfaxFCMNotificationInjectionModule {
        return ShadowfaxFCMNotificationInjectionModule(mShadowfaxNotificationManager, shadowfaxUserId, settings)
    }

    /**
     * Priority defaults to 1, the same as the priority-less injection overload.
     */
    fun createNotificationModule(config: FCMNotificationListenerConfig): ShadowfaxFCMNotificationModule {
        return ShadowfaxFCMNotificationModule(
            mShadowfaxNotificationManager, config, 1
        )
    }

    /**
     * Creates a notification module based on the Notification Filters added by developer
     * @param config an instance of @see FCMNotificationListenerConfig
     * @param priority process priority of the module. can be lower, high or immediate
     */
    fun createNotificationModule(config: FCMNotificationListenerConfig, priority: Int): ShadowfaxFCMNotificationModule {
        return ShadowfaxFCMNotificationModule(mShadowfaxNotificationManager, config, priority)
    }

    /**
     * Creates a notification module based on the Notification Filters added by developer
     * @param config an instance of @see FCMNotificationListenerConfig
     * @param moduleSettings an instance of @see NotificationModuleSettings
     */
    fun createNotificationModule(config: FCMNotificationListenerConfig, moduleSettings: NotificationModuleSettings): ShadowfaxFCMNotificationModule {
        return ShadowfaxFCMNotificationModule(mShadowfaxNotificationManager, config, moduleSettings)
    }

    override fun getIdentifiers(): Map<String, String?> {
        val identifiers = super.getIdentifiers()

        val pushToken = SFXFCMNotification.getInstance().pushToken
        // The key is added only when a push token exists. Without one, "android_registration_id"
        // is absent rather than null.
        pushToken?.let {
            identifiers["android_registration_id"] = it
        }

        return identifiers
    }

    companion object {
        const val SHADOWFAX_FCM = "shadowfax-fcm"
        
        @VisibleForTesting
        @SuppressLint("StaticFieldLeak")
        @Volatile
        internal var sInstance: ShadowfaxFCM? = null

        @JvmStatic
        fun getInstance(context: Context): ShadowfaxFCM {
            if (sInstance == null) {
                synchronized(ShadowfaxFCM::class.java) {
                    if (sInstance == null) {
                        // The application context is stored, never the caller's Activity. A
                        // context passed on later calls is ignored once the instance exists.
                        sInstance = ShadowfaxFCM(context.applicationContext)
                    }
                }
            }
            // Not null here: it was set either above or by an earlier call.
            return sInstance!!
        }
    }
}
