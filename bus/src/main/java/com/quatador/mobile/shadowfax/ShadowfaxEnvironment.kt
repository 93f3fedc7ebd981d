package com.quatador.mobile.shadowfax

import android.content.Context
import androidx.annotation.IntDef
import androidx.annotation.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

/**
 * Configuration class that holds global variables for Shadowfax settings.
 *
 * Any added configuration settings for Shadowfax can be added here and passed in
 * via the [Config.Builder] class. Additionally, methods to set those settings can be added
 * here as well so they can be interacted with easily as well if there is a need for those to
 * be set programmatically.
 */
object ShadowfaxEnvironment {

    /**
     * Null until setConfig runs or getConfig builds a default. Most getters create the default on
     * first use.
     */
    @VisibleForTesting
    @JvmField
    internal var sConfig: Config? = null

    /**
     * Settings key for the automatic registration flag.
     */
    const val RUN_REGISTRATION = "RunRegistration"

    /**
     * Listeners for events related to received notifications, keyed by id.
     */
    private val sfxNotificationListenerMap: MutableMap<String, NotificationReceivedListener> =
            ConcurrentHashMap()

    @VisibleForTesting
    @JvmStatic
    fun getNotificationListener(): ShadowfaxNotificationListener? {
        return sConfig?.shadowfaxNotificationListener
    }

    @Synchronized
    @VisibleForTesting
    internal fun getConfig(appContext: Context): Config {
        // This runs under the object lock, so concurrent first callers share one default config
        // built from an empty Builder.
        if (sConfig == null) {
            setConfig(appContext, Config.Builder())
        }
        return sConfig!!
    }

    /**
     * Sets environment config for Shadowfax using the config builder.
     *
     * @param appContext application context.
     * @param builder config builder to be built.
     */
    @Synchronized
    @JvmStatic
    fun setConfig(appContext: Context, builder: Config.Builder) {
        // This replaces the whole config. An automatic-registration flag or HTTP client set
        // earlier is lost unless the new builder carries it.
        sConfig = builder.build(appContext)
    }

    /**
     * Returns the listeners registered for events related to received notifications.
     */
    @VisibleForTesting
    @JvmStatic
    fun getNotificationReceivedFromSFXListener(): Map<String, NotificationReceivedListener> {
        // Returns the live map, so callers see later additions and removals.
        return sfxNotificationListenerMap
    }

    /**
     * Returns the state of allowing automatic registration or not. This value
     * can be set manually or can be pulled from RivendellSettings.
     */
    @JvmStatic
    fun automaticRegistrationEnabled(appContext: Context): Boolean {
        return getConfig(appContext).allowAutomaticRegistration
    }

    /**
     * Sets the state of allowing automatic registration or not.
     */
    @Synchronized
    @JvmStatic
    fun setAutomaticRegistrationEnabled(appContext: Context, allowAutomaticRegistration: Boolean) {
        // Creates a default config first when none is set.
        getConfig(appContext).allowAutomaticRegistration = allowAutomaticRegistration
    }

    /**
     * Parses settings from rivendell and extracts and sets automatic registration allowed
     * state.
     */
    @Synchronized
    @JvmStatic
    @Throws(JSONException::class)
    fun setAutomaticRegistrationEnabledFromJson(appContext: Context, settingsJson: JSONObject?) {
        // The flag stays true when settingsJson is null or RunRegistration is absent. A missing
        // ShadowfaxNotificationSettings object makes getJSONObject throw JSONException before the
        // flag is changed.
        var allowAutomaticRegistration = true
        settingsJson?.let {
            val shadowfaxNotifySettings = it.getJSONObject("ShadowfaxNotificationSettings")
            shadowfaxNotifySettings?.let { shadowfaxSettings ->
                allowAutomaticRegistration = shadowfaxSettings.optBoolean(RUN_REGISTRATION, true)
            }
        }
        (getConfig(appContext)).allowAutomaticRegistration = allowAutomaticRegistration
    }

    /**
     * Allows adding listeners for events related to received notifications.
     *
     * @param id unique id for the {@link NotificationReceivedListener} added
     * @param listener listener for events related to received notifications.
     *
     * @see NotificationReceivedListener
     */
    @VisibleForTesting
    @JvmStatic
    internal fun addSFXNotificationReceivedListener(id: String, listener: NotificationReceivedListener) {
        // A second listener with the same id replaces the first. The concurrent map lets listeners
        // be added and removed from any thread without the object lock.
        sfxNotificationListenerMap[id] = listener
    }

    /**
     * Removes a specific SFX notification received listener when it is not needed anymore.
     *
     * @param id unique id of the listener to remove
     */
    @VisibleForTesting
    @JvmStatic
    internal fun removeSFXNotificationListener(id: String) {
        sfxNotificationListenerMap.remove(id)
    }

    /**
     * Removes all SFX notification received listeners.
     */
    @VisibleForTesting
    fun removeAllNotificationReceivedListener() {
        sfxNotificationListenerMap.clear()
    }

    /**
     * Checks that the config object is built and if not, builds it and sets it as the
     * config.
     */
    @Synchronized
    @VisibleForTesting
    @JvmStatic
    internal fun buildConfigIfNotSet(appContext: Context) {
        getConfig(appContext)
    }

    @Synchronized
    @VisibleForTesting
    @JvmStatic
    internal fun getHttpClient(appContext: Context): OkHttpClient {
        val config = getConfig(appContext)
        val sOkHttpClient = config.sOkHttpClient
        if (sOkHttpClient == null) {
            // The client is built lazily on first request and cached in the config. A client
            // passed to the Builder is used as is, and a later setConfig drops the cached one.
            config.sOkHttpClient = ShadowfaxUtil.createOkHttpClient(appContext)
        }
        return config.sOkHttpClient!!
    }

    @VisibleForTesting
    @JvmStatic
    internal fun getOkHttpClient(appContext: Context): OkHttpClient {
        buildConfigIfNotSet(appContext)
        return getHttpClient(appContext)
    }

    @VisibleForTesting
    @JvmStatic
    fun getMaxActiveNotificationsCount(appContext: Context): Int {
        buildConfigIfNotSet(appContext)
        return getConfig(appContext).maxActiveNotificationsCount
    }

    @VisibleForTesting
    @JvmStatic
    fun isCancellingOldestActiveNotificationEnabled(appContext: Context): Boolean {
        buildConfigIfNotSet(appContext)
        return getConfig(appContext).enableCancelOldestActiveNotification
    }

    /**
     * Method to validate if the input type is one of the known endpoint types.
     */
    @JvmStatic
    fun validateEndpointType(@EndpointType type: Int) {
        // Only 1 and 2, the ENDPOINT_TYPE_PROD and ENDPOINT_TYPE_STAGING values, pass.
        // EndpointType is checked by lint only, so this is the runtime check.
        if (type != 1 && type != 2) {
            throw IllegalArgumentException("wrong endpoint type!")
        }
    }

    /**
     * This class is used to create an object for configuring the global
     * environment of the Shadowfax library.
     */
    class Config private constructor(context: Context, builder: Builder) {

        @JvmField
        var shadowfaxNotificationListener: ShadowfaxNotificationListener?
        @JvmField
        var maxActiveNotificationsCount: Int
        @JvmField
        var enableCancelOldestActiveNotification: Boolean
        @JvmField
        var allowAutomaticRegistration : Boolean
        @JvmField
        var sOkHttpClient: OkHttpClient?

        init {
            // Values are copied from the builder at build time, so changing the builder afterwards
            // does not affect this config. The client instance itself is shared.
            shadowfaxNotificationListener = builder.shadowfaxNotificationListener
            maxActiveNotificationsCount = builder.maxActiveNotificationsCount
            enableCancelOldestActiveNotification = builder.enableCancelOldestActiveNotification
            allowAutomaticRegistration = builder.allowAutomaticRegistration
            sOkHttpClient = builder.mOkHttpClient
        }

        /**
         * The builder class to instantiate the global configuration
         * for Shadowfax.
         */
        class Builder {
            @JvmField
            var shadowfaxNotificationListener: ShadowfaxNotificationListener? = null
            /**
             * Defaults allow automatic registration, cancel the oldest active notification and cap
             * active notifications at 24.
             */
            @JvmField
            var maxActiveNotificationsCount = DEFAULT_MAX_ACTIVE_NOTIFICATION_COUNT
            @JvmField
            var enableCancelOldestActiveNotification = true
            @JvmField
            var allowAutomaticRegistration = true
            @JvmField
            var mOkHttpClient: OkHttpClient? = null

            fun setShadowfaxNotificationListener(
                notificationListener: ShadowfaxNotificationListener?
            ): Builder {
                shadowfaxNotificationListener = notificationListener
                return this
            }

            fun setMaxActiveNotificationsCount(maxActiveNotificationsCount: Int): Builder {
                this.maxActiveNotificationsCount = maxActiveNotificationsCount
                return this
            }

            fun enableCancelOldestActiveNotification(enableCancelOldestActiveNotification: Boolean): Builder {
                this.enableCancelOldestActiveNotification = enableCancelOldestActiveNotification
                return this
            }

            fun allowAutomaticRegistration(allowAutomaticRegistration: Boolean): Builder {
                this.allowAutomaticRegistration = allowAutomaticRegistration
                return this
            }

            fun setOkHttpClient(okHttpClient: OkHttpClient?): Builder {
                mOkHttpClient = okHttpClient
                return this
            }

            /**
             * Each call returns a new Config, so one builder can produce several configs.
             */
            @Synchronized
            fun build(appContext: Context): Config {
                return Config(appContext, this)
            }
        }

        companion object {
            /**
             * Default limit of active notifications used when cancelling the oldest
             * active notification is enabled.
             */
            const val DEFAULT_MAX_ACTIVE_NOTIFICATION_COUNT = 24
        }
    }

    /**
     * These are also the defaults returned by ShadowfaxCache.getRivendellEndpoint when no override
     * is stored.
     */
    const val PROD_ENDPOINT = "https://api.push.yahoo.com"
    const val STAGING_ENDPOINT = "https://dev-int-api.push.yahoo.com"
    const val ENDPOINT_TYPE_PROD = 1
    const val ENDPOINT_TYPE_STAGING = 2
    /**
     * Source retention means the annotation is gone at runtime.
     */
    @IntDef(ENDPOINT_TYPE_PROD, ENDPOINT_TYPE_STAGING)
    @Retention(AnnotationRetention.SOURCE)
    annotation class EndpointType
}
