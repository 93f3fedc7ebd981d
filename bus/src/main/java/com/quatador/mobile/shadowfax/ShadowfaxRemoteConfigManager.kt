/*
 * Gathers small SDK helpers. It reads feature switches from the bundled config asset, builds the
 * single-thread executors for endpoint requests, wraps the system notification service behind an
 * interface, formats the User-Agent, and provides a DEBUG flag.
 */
package com.quatador.mobile.shadowfax

import android.content.Context

/**
 * The SDK's feature switches, read from the "Features" section of the asset config
 * (shadowfaxNotificationConfig.json); a feature it does not name keeps its default.
 */
object ShadowfaxRemoteConfigManager {
    /**
     * Each feature carries its JSON key and the value used when the config does not name it.
     */
    enum class Feature(val key: String, val default: Boolean) {
        SHFX_NOTIFICATION_RECEIVED_LOGGING_ENABLE("shfx_notification_received_logging_enable", true)
    }

    @JvmStatic
    fun isFeatureEnabled(context: Context, feature: Feature): Boolean {
        // The asset is loaded again on every call. A missing file, a missing
        // "ShadowfaxNotificationSettings" section or a missing "Features" section each leads to
        // the default.
        val features = ShadowfaxUtil.loadJsonFromAsset("shadowfaxNotificationConfig.json", context)
            ?.optJSONObject("ShadowfaxNotificationSettings")?.optJSONObject("Features")
        // For example, "Features": {"shfx_notification_received_logging_enable": false} turns
        // receipt logging off, and an absent key keeps true.
        return features?.optBoolean(feature.key, feature.default) ?: feature.default
    }
}

/** Makes the one-thread executors that run each endpoint's requests in order. */
object ShadowfaxThreadPoolExecutorUtil {
    /**
     * One counter is shared by every executor, so each thread name is unique in the process.
     */
    private val count = java.util.concurrent.atomic.AtomicInteger()

    @JvmStatic
    fun createNamedSingleThreadExecutor(): java.util.concurrent.ThreadPoolExecutor =
        java.util.concurrent.ThreadPoolExecutor(1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
            java.util.concurrent.LinkedBlockingQueue()) { runnable ->
            Thread(runnable, "shadowfax-endpoint-" + count.incrementAndGet())
        }
}

/** The system services the notification manager reads, behind an interface its tests can replace. */
interface SystemServiceWrapper {
    fun getNotificationManager(): android.app.NotificationManager?
}

class SystemServiceWrapperImpl(private val context: Context) : SystemServiceWrapper {
    /**
     * The safe cast gives null when the service is missing or has an unexpected type.
     */
    override fun getNotificationManager(): android.app.NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
}

/** The User-Agent the SDK's requests carry: SDK, app and system. */
object UserAgentUtil {
    @JvmStatic
    fun getUserAgent(context: Context): String {
        val app = DeviceIdentifiers.createAppInfo(context)
        // The result reads like "<sdk>/<sdkVersion> <appId>/<appVersion> (Android <release>;
        // <model>)".
        return "${DeviceIdentifiers.VALUE_SDK_NAME}/${app.sdkVersion} ${app.id}/${app.version} " +
            "(Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.MODEL})"
    }
}

object BuildConfig {
    @JvmField
    val DEBUG = false
}
