/*
 * Builds analytics events and writes them to logcat. A lazily created singleton stamps each
 * parameter map with sdk_ver, adds sdk_name and user_interaction to events, optionally marks MAB
 * test events, and hands the result to the nested proxy. The proxy always logs one info line per
 * event or telemetry call. It dumps the parameters at debug level only when
 * ShadowfaxUtil.BuildConfig_DEBUG() returns true. The sdk_name value comes from the shared
 * trackingSDKName, which setIsAutoMde switches between the "-auto" and "-manual" suffixes. Nested
 * objects and the companion hold the event names and parameter keys that callers pass in.
 */
package com.quatador.mobile.shadowfax


import android.util.Log

import androidx.annotation.VisibleForTesting

class EventLogger private constructor() {
    /**
     * Event names for association outcomes; GetAssociationsEvents, GetSubscriptionsEvents,
     * RegistrationEvents and SubscriptionEvents below follow the same success, failure and
     * network-failure pattern.
     */
    object AssociationEvents {
        // event name
        const val EVENT_ASSOCIATION_SUCCESS = "shfx_association_success"
        const val EVENT_ASSOCIATION_FAILURE = "shfx_association_failure"
        const val EVENT_ASSOCIATION_NETWORK_FAILURE = "shfx_association_network_failure"
    }

    /**
     * Exposes analytics related APIs.
     */
    class OathAnalyticsProxy {
        /**
         * Dumps the map only in debug builds; logMapInDebugBuild repeats the same check, so either
         * entry point is gated on its own.
         */
        fun logInDebugBuild(eventName: String, eventParamMap: Map<String, Any?>) {
            if (ShadowfaxUtil.BuildConfig_DEBUG()) {
                logMapInDebugBuild(eventName, eventParamMap)
            }
        }

        /**
         * Logs the raw map, then one "[key]=value" line per entry at debug level, with a null
         * value shown as empty, so mapOf("a" to 1, "b" to null) prints "[a]=1\n[b]=\n" and a null
         * map prints nothing after the header. Any Throwable, for instance from a value's
         * toString, is caught and logged at error level, so a bad value can't break the caller's
         * logging call.
         */
        fun logMapInDebugBuild(eventName: String, customParams: Map<String, Any?>?) {
            if (ShadowfaxUtil.BuildConfig_DEBUG()) {
                try {
                    Log.d(
                        "$TRACKING_PARAM_SDK_NAME.EventLogger",
                        "+++ logMapInDebugBuild(eventName: $eventName, customParams: $customParams"
                    )
                    val buffer = StringBuilder()
                    if (customParams != null) {
                        for ((key, value) in customParams) {
                            buffer.append("[$key]=${value ?: ""}\n")
                        }
                    }
                    Log.d("$TRACKING_PARAM_SDK_NAME.EventLogger", "+++ customParams: $buffer")
                } catch (t: Throwable) {
                    Log.e("$TRACKING_PARAM_SDK_NAME.EventLogger", "+++ !!! exception in printoout(): $t")
                }
            }
        }

        /**
         * After the debug-only dump, always writes one info line regardless of build type, such as
         * "telemetry reg_call /v1/x 120ms 200 {sdk_ver=10.2.3}".
         */
        fun logTelemetry(
            eventName: String, url: String, time: Long, statusCode: Int,
            customParams: MutableMap<String, String>
        ) {
            logMapInDebugBuild(eventName, customParams)
            Log.i("$TRACKING_PARAM_SDK_NAME.EventLogger", "telemetry $eventName $url ${time}ms $statusCode $customParams")
        }

        /**
         * Same pattern for plain events: a debug-only dump, then an unconditional info line of the
         * form "event <name> <params>".
         */
        fun logEvent(eventName: String, eventParamMap: Map<String, Any?>) {
            logInDebugBuild(eventName, eventParamMap)
            Log.i("$TRACKING_PARAM_SDK_NAME.EventLogger", "event $eventName $eventParamMap")
        }
    }

    /**
     * Every public log method of EventLogger forwards to this per-instance proxy; the field is a
     * val, so it can't be replaced after construction.
     */
    @VisibleForTesting
    @JvmField
    val oathAnalyticsProxy = OathAnalyticsProxy()

    /**
     * Exposes constant events types.
     */
    object GetAssociationsEvents {
        // event name
        const val EVENT_GET_ASSOCIATIONS_SUCCESS = "shfx_get_associations_success"
        const val EVENT_GET_ASSOCIATIONS_FAILURE = "shfx_get_associations_failure"
        const val EVENT_GET_ASSOCIATIONS_NETWORK_FAILURE = "shfx_get_associations_network_failure"
    }

    /**
     * Exposes constant events types.
     */
    object GetSubscriptionsEvents {
        // event name
        const val EVENT_GET_SUBSCRIPTIONS_SUCCESS = "shfx_get_subscriptions_success"
        const val EVENT_GET_SUBSCRIPTIONS_FAILURE = "shfx_get_subscriptions_failure"
        const val EVENT_GET_SUBSCRIPTIONS_NETWORK_FAILURE = "shfx_get_subscriptions_network_failure"
    }

    /**
     * Exposes constant events types.
     */
    object InternalErrorEvents {
        // event name

        const val EVENT_APP_LIFECYCLE_OBSERVER_REGISTER_FAILURE =
            "shfx_app_lifecycle_observer_register_failure"
    }

    /**
     * Exposes constant events types.
     */
    object RegistrationEvents {
        // event name
        const val EVENT_REGISTRATION_SUCCESS = "shfx_registration_success"
        const val EVENT_REGISTRATION_FAILURE = "shfx_registration_failure"
        const val EVENT_REGISTRATION_NETWORK_FAILURE = "shfx_registration_network_failure"
    }

    /**
     * Exposes constant events types.
     */
    object SubscriptionEvents {
        // event name
        const val EVENT_SUBSCRIPTION_SUCCESS = "shfx_subscription_success"
        const val EVENT_SUBSCRIPTION_FAILURE = "shfx_subscription_failure"
        const val EVENT_SUBSCRIPTION_NETWORK_FAILURE = "shfx_subscription_network_failure"
    }

    /**
     * Exposes constant events types.
     */
    object NotificationEvents {
        // event name
        const val NOTIFICATION_PERMISSION_STATUS = "notification_permission_status"
        const val NOTIFICATION_PERMISSION_CHANGED = "notification_permission_changed"
        const val NOTIFICATION_RECEIVED = "notification_received"
        const val SHFX_NOTIFICATION_RECEIVED = "shfx_notification_received"
        const val SILENT_NOTIFICATION_RECEIVED = "silent_notification_received"
        const val NOTIFICATION_ENGAGED = "notification_engaged"
        const val NOTIFICATION_PREPROMPT_DISPLAYED = "notification_preprompt_displayed"
        const val NOTIFICATION_NATIVEDIALOG_DISPLAYED = "notification_nativedialog_displayed"
        const val NOTIFICATION_PREPROMPT_RESULT = "notification_preprompt_result"
        const val NOTIFICATION_NATIVEDIALOG_RESULT = "notification_nativedialog_result"
        const val NOTIFICATION_DISCARDED = "notification_discarded"
    }

    /**
     * Differs from logUserInteractionEvent in logging user_interaction false and in always applying MAB
     * handling. A non-null map is the caller's own and is changed in place: sdk_ver is added and
     * mab_event may be set.
     */
    fun logNonUserInteractionEvent(
        eventName: String,
        map: MutableMap<String, String>?) {
        val params = map ?: mutableMapOf()
        params[TRACKING_KEY_SDK_VERSION] = TRACKING_PARAM_SDK_VERSION
        // MAB handling is on only when mab_test is present and non-empty, so an absent key or ""
        // gives false and "b" gives true.
        val is_mab_test = params[PARAM_KEY_MESSAGE_MABTEST]?.let { it.isNotEmpty() } ?: false
        updateParamsForMabEvent(true, is_mab_test, params)
        // With Map plus, the right side wins on duplicate keys, so a caller entry named sdk_name
        // or user_interaction replaces the default; user_interaction here is a Boolean, while
        // params values are Strings.
        val eventParams = mapOf("sdk_name" to trackingSDKName, "user_interaction" to false) + params
        oathAnalyticsProxy.logEvent(eventName, eventParams)
    }

    /**
     * Mutates a non-null caller map the same way logNonUserInteractionEvent does. It sets
     * mab_event to "1" only when msg_action is present, isn't "dismissed" or "clear", and mab_test
     * is non-empty. A missing msg_action skips MAB handling even in a MAB test.
     */
    fun logUserInteractionEvent(
        eventName: String,
        map: MutableMap<String, String>?) {
        val params = map ?: mutableMapOf()
        params[TRACKING_KEY_SDK_VERSION] = TRACKING_PARAM_SDK_VERSION
        val actionValue =  params[PARAM_KEY_MESSAGE_ACTION]
        if (actionValue != null) {
            if (actionValue != "dismissed" && actionValue != "clear" ) {
                // if the message action is not dismissed or clear, update param for MAB ncessary.
                val is_mab_test = params[PARAM_KEY_MESSAGE_MABTEST]?.let { it.isNotEmpty() } ?: false
                updateParamsForMabEvent(false, is_mab_test, params)
            }
        }

        val eventParams = mapOf("sdk_name" to trackingSDKName, "user_interaction" to true) + params
        oathAnalyticsProxy.logEvent(eventName, eventParams)
    }

    /**
     * Adds only sdk_ver, with no sdk_name or user_interaction entries and no MAB handling, and
     * passes the map, which may be the caller's own, to the proxy's telemetry log.
     */
    fun logTelemetryEvent(
        eventName: String,
        url: String,
        responseTime: Long,
        statusCode: Int,
        map: MutableMap<String, String>?
    ) {
        val params = map ?: mutableMapOf()
        params[TRACKING_KEY_SDK_VERSION] = TRACKING_PARAM_SDK_VERSION
       oathAnalyticsProxy.logTelemetry(eventName, url, responseTime, statusCode, params)
    }

    companion object {
        // error types
        const val ERROR_UNHANDLED = "unhandledError"
        const val ERROR_NOTIFICATION_LIMIT_REACHED = "limit_reached"
        const val ERROR_USR_DISABLED_NOTIFICATION = "user_disabled_notification"
        const val ERROR_NOTIFICATION_DATA_ERROR = "notification_data_error"
        /**
         * The three log methods stamp this under sdk_ver into every event and telemetry map.
         */
        private const val TRACKING_PARAM_SDK_VERSION = "10.2.3"
        @VisibleForTesting
        val TRACKING_PARAM_SDK_NAME = "shadowfax"
        @VisibleForTesting
        @JvmField
        val TRACKING_KEY_SDK_VERSION = "sdk_ver"

        // Define the postfix for startup method
        const val postfix_auto = "-auto"
        const val postfix_manual = "-manual"

        /**
         * Read each time an event is built, so it reflects the mode at log time; it starts as
         * "shadowfax-manual".
         */
        @VisibleForTesting
        @JvmField
        var trackingSDKName = TRACKING_PARAM_SDK_NAME + postfix_manual

        /**
         * Singular instance of this class
         */

        @JvmStatic
        @Volatile
        private var sEventLoggerSingleton: EventLogger? = null

        /**
         * The default of false matches the "-manual" default of trackingSDKName, and setIsAutoMde
         * keeps the two in step.
         */
        @VisibleForTesting
        @JvmField
        var isAutoMode = false

        // Change trackingSDKName base on Auto mode setting
        @JvmStatic
        fun setIsAutoMde(autoMode: Boolean) = synchronized(this) {
            // Rebuilds the name only when the mode actually changes and returns the current name
            // either way. So setIsAutoMde(true) from the default yields "shadowfax-auto", and a
            // repeat call returns it unchanged.
            if (isAutoMode != autoMode) {
                isAutoMode = autoMode
                trackingSDKName = "${TRACKING_PARAM_SDK_NAME}" + if(isAutoMode) postfix_auto else postfix_manual
            }
            return@synchronized trackingSDKName
        }

        // accessor to create eventLogger

        @Synchronized
        @JvmStatic
        fun getInstance(): EventLogger {
            // Synchronized on the companion, so concurrent first calls create exactly one
            // instance, and every later call returns that same instance.
            if (sEventLoggerSingleton == null) {
                sEventLoggerSingleton = EventLogger()
            }
            return sEventLoggerSingleton!!
        }

        // static fields and methods
        /*
         * following parameter keys are used to collect parameter values in the
         * tracking event/
         * do not change any of following key names as they are passed to the
         * analytics database.
         */
        /**
         * Permission enabled at the application level.
         */
        const val PARAM_KEY_APP_PERMISSION = "app_permission"

        /**
         * Permission enabled by the user.
         */
        const val PARAM_KEY_MESSAGE_OVERALL_PERMISSION = "msg_overall_permission"
        const val PARAM_KEY_ERROR_TYPE = "error_type"
        const val PARAM_KEY_ERROR_CODE = "s_e_code"
        const val PARAM_KEY_ERROR_MESSAGE = "s_e_msg"
        const val PARAM_KEY_LOG_STRING = "stest"
        const val PARAM_KEY_P_SEC = "p_sec"
        const val PARAM_KEY_PUBLISHER_MESSAGE_ID = "publisher_msg_id"
        const val PARAM_KEY_MESSAGE_ID = "msg_id"
        const val PARAM_KEY_SLK = "slk"
        const val PARAM_KEY_MESSAGE_PRODUCER = "msg_producer"
        const val PARAM_KEY_MESSAGE_PSA = "msg_shfx_type"
        const val PARAM_KEY_MESSAGE_PSA_VALUE_PREFIX = ""
        const val PARAM_KEY_MESSAGE_CHANNEL = "msg_channel"
        const val PARAM_KEY_MESSAGE_TOPIC = "msg_topic"
        const val PARAM_KEY_MESSAGE_FORMAT = "msg_format"
        const val PARAM_KEY_MESSAGE_TEXT = "msg_txt"
        const val PARAM_KEY_MESSAGE_TYPE = "msg_type"
        const val PARAM_KEY_MESSAGE_ACTION = "msg_action"
        const val PARAM_KEY_MESSAGE_SENT_TIME = "msg_sent_time"
        const val PARAM_KEY_MESSAGE_MABTEST = "mab_test"
        const val PARAM_KEY_MESSAGE_MABEVENT = "mab_event"
        const val PARAM_KEY_NOTIFICATION_CANCELLED_COUNT = "notification_cancelled_count"
        // analytics tracking key
        const val TRACKING_KEY_COLD_START_DISPLAY = "shadowfax_init"
        const val TRACKING_KEY_BCOOKIE_PROVIDER_INIT_TIME = "bcookie_provider_init"

        // permission status
        @JvmField
        val PERMISSION_ENABLED = "yes"

        @JvmField
        val PERMISSION_DISABLED = "no"

        @JvmField
       val EVENT_SDK_INITIALIZED = "shfx_sdk_initialized"

        @VisibleForTesting
        @JvmStatic
        internal fun updateParamsForMabEvent(
            isNonUserInteraction: Boolean, is_mab_test: Boolean,
            params: MutableMap<String, String>
        ) {
            // Does nothing outside a MAB test. Otherwise it writes "0" for non-user-interaction
            // events and "1" for user interaction, overwriting any mab_event the caller already
            // put in the map.
            if (is_mab_test) {
                if (isNonUserInteraction) {
                    params[PARAM_KEY_MESSAGE_MABEVENT] = "0" // eventType: Impression
                } else {
                    params[PARAM_KEY_MESSAGE_MABEVENT] = "1" // eventType: Interaction
                }
            }
        }
    }
}
