/*
 * Process-wide entry point that wires a ShadowfaxADMNotificationManager into the shared Shadowfax
 * base and builds modules around it. Instances come only from getInstance, which creates one on
 * the application context; init then registers process lifecycle events and installs the PSA
 * module. That PSA module holds a single filter on the sfx_gen path, whose listener logs each
 * matching intent and hands it to mPsaHandler. Every factory method gives its module the same
 * notification manager, and getIdentifiers adds the current ADM push token to the base
 * identifiers.
 */
package com.quatador.mobile.shadowfax.adm

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.quatador.mobile.shadowfax.NotificationModuleSettings
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.ShadowfaxNotificationManager
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule
import com.quatador.mobile.shadowfax.ShadowfaxPSANotification
import com.quatador.mobile.shadowfax.ShadowfaxUtil
import com.quatador.mobile.shadowfax.messaging.notification.SFXADMNotification

class ShadowfaxADM private constructor(context: Context) : Shadowfax(context, ShadowfaxADMNotificationManager(context)) {
    /**
     * JvmOverloads also generates a Java overload without mode, and that overload uses mode 1.
     */
    @JvmOverloads
    fun createNotificationInjectionModule(pushToken: String?, mode: Int = 1): ShadowfaxADMNotificationInjectionModule {
        return ShadowfaxADMNotificationInjectionModule(
            mShadowfaxNotificationManager, pushToken, mode)
    }

    @JvmOverloads
    fun createNotificationModule(config: ADMNotificationListenerConfig, mode: Int = 1): ShadowfaxADMNotificationModule {
        return ShadowfaxADMNotificationModule(
            mShadowfaxNotificationManager, config, mode)
    }

    /**
     * Starts from the base identifiers and adds android_registration_id only when
     * SFXADMNotification holds a token; with a null token the base map is returned as it came.
     */
    public override fun getIdentifiers(): MutableMap<String, String?> {
            val identifiers = super.identifiers
            val pushToken = SFXADMNotification.getInstance().pushToken
            if (pushToken != null) {
                identifiers["android_registration_id"] = pushToken
            }
            return identifiers
        }
    protected val notificationManager: ShadowfaxNotificationManager
        get() = mShadowfaxNotificationManager

    /**
     * autoMode true maps to mode 2 and false to mode 1, which is also the factory methods'
     * default; init calls this with false.
     */
    @VisibleForTesting
    internal fun setupPsaModule(autoMode: Boolean) {
        val shadowfaxNotificationListener: ShadowfaxADMNotificationFilter.INotificationListener =
            object : ShadowfaxADMNotificationFilter.INotificationListener {
                override fun onNotificationReceived(intent: Intent) {
                    ShadowfaxUtil.logIntent(
                        intent,
                        "+++ AMD_PSA.onNotificationReceived",
                        false
                    )
                    mPsaHandler.onNotificationReceived(intent)
                }
            }
        val messageFilter = ShadowfaxADMNotificationFilter()
            .withNextPath("sfx_gen")
        messageFilter.notificationListener = shadowfaxNotificationListener
        // build's non-empty check cannot fail here, because exactly one filter is added just
        // before.
        val ADMPsaConfig = ADMNotificationListenerConfig.Builder()
            .addNotificationFilter(messageFilter)
            .build()
        val mode = if (autoMode) 2 else 1
        setPSAModule(ADMPsaModule(mShadowfaxNotificationManager, ADMPsaConfig, mode))
    }

    @VisibleForTesting
    internal val psaModule: ShadowfaxNotificationModule?
        get() = super.psaModule

    /**
     * Does nothing unless the current PSA module is an ADMPsaModule with a non-null config;
     * otherwise each of its filters is unregistered by id and the list is emptied.
     */
    @VisibleForTesting
    protected fun clearPsaModuleFilter() {
        val psaModule = this.psaModule
        if (psaModule is ADMPsaModule) {
            val notificationConfig = psaModule.config
            if (notificationConfig != null) {
                // Configs come only from Builder.build, which stores its ArrayList, so the cast
                // holds for them.
                val filterList = notificationConfig.ADMFilterList as ArrayList<ShadowfaxADMNotificationFilter>
                for (filter in filterList) SFXADMNotification.getInstance()
                    .removeNotificationFilter(
                        filter.id
                    )
                // This empties the same list object the builder filled, because the config never
                // copied it.
                filterList.clear()
            }
        }
    }

    @VisibleForTesting
    internal val psaHandler: ShadowfaxPSANotification
        get() = mPsaHandler

    @VisibleForTesting
    internal val shadowfaxADMNotificationManager: ShadowfaxNotificationManager
        get() = mShadowfaxNotificationManager

    /**
     * Same as the mode-based factory, except that the module is configured from a
     * NotificationModuleSettings instead of a mode number.
     */
    fun createNotificationInjectionModule(
        pushToken: String?,
        settings: NotificationModuleSettings
    ): ShadowfaxADMNotificationInjectionModule {
        return ShadowfaxADMNotificationInjectionModule(
            mShadowfaxNotificationManager,
            pushToken,
            settings
        )
    }

    fun createNotificationModule(
        config: ADMNotificationListenerConfig,
        settings: NotificationModuleSettings
    ): ShadowfaxADMNotificationModule {
        return ShadowfaxADMNotificationModule(
            mShadowfaxNotificationManager,
            config,
            settings
        )
    }

    companion object {
        const val SHADOWFAX_ADM = "shadowfax-adm"

        @SuppressLint("StaticFieldLeak")
        @VisibleForTesting
        @Volatile
        internal var sInstance: ShadowfaxADM? = null

        /**
         * Double-checked locking: the volatile field lets the unlocked first read see a finished
         * instance. The second check inside the lock stops two threads that both saw null from
         * each building an instance.
         */
        @JvmStatic
        fun getInstance(context: Context): ShadowfaxADM {
            if (sInstance == null) {
                synchronized(ShadowfaxADM::class.java) {
                    if (sInstance == null) {
                        // The application context is stored instead of the caller's context, so
                        // the static field does not hold on to an Activity; this is why
                        // StaticFieldLeak is suppressed.
                        sInstance = ShadowfaxADM(context.applicationContext)
                    }
                }
            }
            return sInstance!!
        }
    }

    /**
     * Lifecycle events are registered before setupPsaModule(false) installs the PSA module in mode
     * 1.
     */
    init {
        super.registerProcessLifeCycleEvents(
            context,
            mShadowfaxNotificationManager
        )
        setupPsaModule(false)
    }
}
