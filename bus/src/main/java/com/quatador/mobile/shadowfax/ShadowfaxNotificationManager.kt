/*
 * Registers a device with a push notification backend and runs the follow-up calls against it:
 * associate, subscribe, and list associations or subscriptions, each keyed by an endpoint Uri.
 * Per-endpoint state lives in mBEStateMap. Every associate, subscription and lookup call reads the
 * registration ID from it first and fails with code 4 when it is absent. Network work is queued on
 * one executor per endpoint, taken from mSingleThreadPoolExecutorMap. Register and associate first
 * fetch device A cookies asynchronously and merge them with the B cookie into a Cookie header;
 * construction loads the cached push token and config, and setPushToken later refreshes existing
 * registrations.
 */
package com.quatador.mobile.shadowfax

import bcookie.ACookieData
import bcookie.ICookie

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.util.Log

import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationManagerCompat

import com.quatador.mobile.shadowfax.messaging.internal.SFXNotificationManager
import com.quatador.mobile.shadowfax.messaging.notification.SFXNotificationListener
import com.quatador.mobile.shadowfax.messaging.util.SFXCoreUtils
import com.yahoo.mobile.client.share.crashmanager.YCrashManager

import java.net.HttpCookie
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

import com.google.gson.JsonParser

import org.json.JSONException

/**
 * Subclasses supply the listener factory, serviceType and token-listener bookkeeping. The wrapper
 * parameter defaults to one built from the same context and is the only source of the
 * NotificationManager used here, which lets tests substitute it.
 */
abstract class ShadowfaxNotificationManager protected constructor(
        context: Context, private val systemServiceWrapper: SystemServiceWrapper = SystemServiceWrapperImpl(context)) : NotificationBackendStateManager, Shadowfax.TokenChangeListener {
    /**
     * Counted down once the associate cookie callback has queued or rejected the request, not when
     * the network call finishes; null means nothing is waiting.
     */
    @JvmField
    var asyncAssociationCBCountDownLatch: CountDownLatch? = null
    /**
     * Same role as the associate latch but for register; set through
     * setAsyncRegisterCBCountDownLatch.
     */
    @JvmField
    protected var asyncRegisterCBCountDownLatch: CountDownLatch? = null

    /**
     * Set by initRunningMode from the config asset; when true, a Firebase token agent is started
     * during construction.
     */
    private var isFCMAutoIntegration = false

    protected val mAppContext: Context

    /**
     * A ConcurrentHashMap, since it is read and written both by callers and by code on the
     * executor threads. An entry can exist with a null registrationId, so readers go through
     * getRegistrationId or check it.
     */
    @JvmField
    protected var mBEStateMap: MutableMap<Uri, NotificationBackendState>

    /**
     * One task instance is reused for every refresh started by refreshRegistrationId.
     */
    @JvmField
    protected var mCheckAndRefreshRegistrationIdTask: CheckAndRefreshRegistrationIdTask

    @JvmField
    protected var sfxNotificationListener: SFXNotificationListener<*>? = null

    /**
     * Filled lazily by getThreadPoolExecutor and never pruned by any method here, so an endpoint
     * keeps its executor for the life of this manager.
     */
    @JvmField
    var mSingleThreadPoolExecutorMap: MutableMap<Uri, ThreadPoolExecutor>

    /**
     * Internal push token for keeping track of the latest token.
     * Initialized from preference cache which may be null if there's no cache yet
     */
    private var mPushToken: String? = null



    /**
     * Declared above the init block: Kotlin runs property initializers and init blocks in source
     * order, so this default exists before initRunningMode may replace it. Moving it below init
     * would overwrite the channel read from config.
     */
    @JvmField
    var defaultChannelData: DefaultChannel = DefaultChannel()
    /**
     * Subclasses build their platform listener here; this manager passes itself in as the token
     * change listener.
     */
    protected abstract fun createSFXNotificationListener(tokenChangeListener: Shadowfax.TokenChangeListener): SFXNotificationListener<*>

    /**
     * Forwarded to RegisterRequestRunnable with every registration; the companion defines the fcm
     * and adm values.
     */
    abstract val serviceType: String

    /**
     * mPushToken's null initializer sits above this block, so the cached token assigned here is
     * the value that survives.
     */
    init {


        // Runs first so crash reports raised during the rest of construction already carry the SDK
        // version tag.
        setYCMCustomTags()

        ShadowfaxCache.updateCachedVierizonmediaDomainEndpoint(context)
        mAppContext = context
        mBEStateMap = ConcurrentHashMap()
        mSingleThreadPoolExecutorMap = ConcurrentHashMap()
        mCheckAndRefreshRegistrationIdTask = CheckAndRefreshRegistrationIdTask()
        // Null when nothing is cached; asyncRegister then fails with error 7 until setPushToken
        // supplies a token.
        mPushToken = ShadowfaxCache.getCachedPushToken(context)

        // Runs last because it calls member methods that need the fields above, such as the system
        // service wrapper and defaultChannelData.
        initRunningMode(context)

    }

    private fun setYCMCustomTags() {
        val tagsMap: MutableMap<String, String> = HashMap()
        tagsMap["shadowfax_sdk_ver"] = "10.2.3"
        YCrashManager.addTags(tagsMap)
    }

    /**
     * Use this check to query if notifications are enabled for this application, notifications toggle in app settings.
     * Returns true, if apilevel is less than 24 since, areNotificationsEnabled API is available from 24.
     */
    @TargetApi(Build.VERSION_CODES.N)
    internal fun areNotificationsEnabled() =
            if (getBuildVersion() < Build.VERSION_CODES.N) {
                // The query only exists from API 24, so older devices are reported as enabled.
                true
            } else {
                // A missing NotificationManager counts as disabled.
                getNotificationManager()?.areNotificationsEnabled() ?: false
            }

    /**
     * Manage devices registered with the backend notification service.
     * @param endpoint Endpoint URl
     * @param request of AssociateRequest type
     * @param callback of IRequestCallback type
     */
    fun associate(endpoint: Uri, request: AssociateRequest, callback: IRequestCallback) {
        // The cookie fetch is asynchronous, so associate returns before any validation and every
        // result arrives through the callback.
        ShadowfaxUtil.asyncGetDeviceACookieList(mAppContext, object : ICookie {
            override fun onACookieReady(acookieData: ACookieData) {
                val acookieList: List<HttpCookie> =
                    ShadowfaxUtil.getACookieListFromACookieData(acookieData)

                asyncAssociate(endpoint, request, acookieList, callback)
                // Counted down after asyncAssociate returns, which only enqueues the request or
                // reports an error.
                asyncAssociationCBCountDownLatch?.countDown()
            }
        })
    }

    /**
     * Manage devices registered with the backend notification service.
     * @param endpoint Endpoint URl
     * @param request of AssociateRequest type
     * @param deviceACookie list of device A cookies
     * @param callback Async callback will be delivered here
     */
    @Synchronized
    protected fun asyncAssociate(endpoint: Uri, request: AssociateRequest,
                                 deviceACookie: List<HttpCookie>, callback: IRequestCallback) {
        // Built before the registration check, so malformed attribute JSON fails here even when no
        // registration ID exists.
        val associationData: String = createAssociationData(request)
        val registrationId = getRegistrationId(endpoint)
        // Blank counts as missing. Error 4 is reported and nothing is sent.
        if (registrationId == null || registrationId.isBlank()) {
            callback.onError(4,
                    mAppContext.getString(R.string.shadowfax_error_no_reg_id)
            )
            return
        }
        // Insertion-ordered map starting with the registration ID header. The auth headers added
        // next can replace it if they use the same key.
        val headers: MutableMap<String, String> = createHeaderWithRegId(registrationId)
        if (request.authenticationHeaders != null) {
            headers.putAll(request.authenticationHeaders!!)
        }
        val cookie: String = makeHeaderCookieString(request.accountAuthCookies, deviceACookie)
        // An empty merged cookie string ends the call with error 11 and a handled-exception
        // report; no request is queued.
        if (cookie.length == 0) {
            val noACookieErr = mAppContext.getString(R.string.shadowfax_error_no_acookie)
            callback.onError(11,
                    noACookieErr
            )
            YCrashManager.logHandledException(RuntimeException(noACookieErr))
            return
        }
        // Put after the auth headers, so any Cookie entry the caller supplied is replaced by the
        // merged cookies.
        headers.put(COOKIE_KEY, cookie)
        val runnable: Runnable = AssociateRequestRunnable(mAppContext, endpoint, headers, associationData, callback)
        // Requests for one endpoint share this executor, so this one queues behind earlier work
        // for the same endpoint.
        val executor = getThreadPoolExecutor(endpoint)
        executor.execute(runnable)
    }

    /**
     * Cancels the oldest active notifications if the count exceeds maxActiveNotificationsCount.
     * @return the last cancelled StatusBarNotification object, or null if none was cancelled.
     */
    @VisibleForTesting
    @Synchronized
    fun cancelOldActiveNotification(): StatusBarNotification? {
        // Returns null without touching notifications when the environment flag is off.
        if (!ShadowfaxEnvironment.isCancellingOldestActiveNotificationEnabled(mAppContext)) return null
        var cancelledNotification: StatusBarNotification? = null
        // Any throwable from the query, sort or cancel steps is logged and reported, and the
        // method then returns null.
        try {
            val activeNotifications = getActiveNotifications()
            val sortedNotifications = descendSortActiveNotifications(activeNotifications)
            val notificationManagerCompat = notificationManagerCompat
            cancelledNotification = cancelOldestActiveNotification(sortedNotifications, notificationManagerCompat)
        } catch (tr: Throwable) {
            Log.e(TAG, "+++ cancelOldActiveNotification(), exception:$tr")
            YCrashManager.logHandledException(tr)
        }
        return cancelledNotification
    }

    @VisibleForTesting
    fun cancelOldestActiveNotification(activeNotifications: List<StatusBarNotification>,
                                          nmCompat: NotificationManagerCompat): StatusBarNotification? {
        // The list is sorted newest first, so walking from the last index cancels the oldest
        // notifications first.
        var i = activeNotifications.size -1
        var cancelledNotification: StatusBarNotification? = null
        // For example, a configured maximum of 5 gives 4 notifications to keep.
        val keptActiveNotificationsAmount = ShadowfaxEnvironment.getMaxActiveNotificationsCount(mAppContext) - 1
        var cancelledNotificationCount = 0
        // With 7 notifications and 4 kept, indices 6, 5 and 4 are cancelled, leaving 4. With 3
        // notifications nothing is cancelled and null is returned. The i > 0 bound means the
        // newest entry, at index 0, is never cancelled, even when the maximum is 0 or 1.
        while (i > 0 && i >= keptActiveNotificationsAmount) {
            cancelledNotification = activeNotifications[i]
            // Cancels by tag and id, the pair the notification was posted with.
            nmCompat.cancel(cancelledNotification.tag, cancelledNotification.id)
            cancelledNotificationCount++
            i--
        }
        // Called even when nothing was cancelled; logNotificationCancelled ignores a count of
        // zero.
        logNotificationCancelled(cancelledNotificationCount)
        // The last one cancelled, which is the newest among those removed.
        return cancelledNotification
    }

    /**
     * Creates JSON string for post request.
     *
     * @param request of AssociateRequest type
     * @return JSON string for post request.
     */
    @VisibleForTesting
    protected open fun createAssociationData(request: AssociateRequest): String {
        val association: RequestData.Association = RequestData.Association()
        association.operation = request.operation
        association.useGuidAsValue = request.useGuidAsValue
        association.type = request.type
        association.value = request.value
        val jsonParser: JsonParser = JsonParser()
        val attributesJson = request.attributesJson
        // Attributes are set only for a non-null, non-empty object. The org.json value is
        // converted to a Gson JsonObject by re-parsing its string form.
        if (attributesJson != null && attributesJson.length() > 0) {
            val je = jsonParser.parse(attributesJson.toString())
            association.attributes = je.asJsonObject
        }
        // Serialized with the shared Gson instance from ShadowfaxUtil.
        return ShadowfaxUtil.getGson().toJson(association)
    }

    /**
     * @param registrationId myregistrationId
     * @return Map with key - REQUEST_HEADER_X_RIVENDELL_REGID
     */
    protected fun createHeaderWithRegId(registrationId: String): MutableMap<String, String> {
        // LinkedHashMap keeps the registration ID first in header order.
        val header = LinkedHashMap<String, String>()
        header[REQUEST_HEADER_X_RIVENDELL_REGID] = registrationId
        return header
    }

    /**
     * Drops null and "ranker_group" notifications and sorts the rest by post time, newest first.
     * @param srcList source list
     * @return sorted list
     */
    @VisibleForTesting
    fun descendSortActiveNotifications(srcList: List<StatusBarNotification?>): List<StatusBarNotification> {
        val workList: MutableList<StatusBarNotification> = ArrayList<StatusBarNotification>()
        for (sbn in srcList) {
            // Null entries and notifications tagged ranker_group, in any letter case, are never
            // counted or cancelled.
            if (sbn != null && !"ranker_group".equals(sbn.tag, ignoreCase = true)) {
                workList.add(sbn)
            }
        }
        // Newest first; sortedByDescending is stable, so entries with equal post times keep their
        // original relative order.
        return workList.sortedByDescending { it.postTime }
    }

    /**
     * @return list of active notifications for this application
     */
    @VisibleForTesting
    fun getActiveNotifications(): List<StatusBarNotification> {
        return if (isApiLevelAboveM()) {
            // A missing NotificationManager yields an empty list rather than an error.
            val notificationManager: NotificationManager = getNotificationManager() ?: return ArrayList()
            // Copied into a new list, so callers may modify the result.
            ArrayList(notificationManager.getActiveNotifications().toList())
        } else {
            ArrayList()
        }
    }

    /**
     * Get all associations for a registration ID. Provided as a convenience method. See
     * [ShadowfaxNotificationManager.manageSubscription] for more
     * @param endpoint Endpoint URL
     * @param authenticationHeaders optional additional headers. Pass null if not being used.
     * @param callback callback on the request status and associations
     */
    fun getAssociations(endpoint: Uri,
                            authenticationHeaders: Map<String, String>?,
                            callback: IRequestCallback.GetAssociationCallback) {
        val registrationId = getRegistrationId(endpoint)
        // Same registration ID gate as associate: blank or missing gives error 4.
        if (registrationId == null || registrationId.isBlank()) {
            callback.onError(4,
                    mAppContext.getString(R.string.shadowfax_error_no_reg_id)
            )
            return
        }

        /* Populate the headers */
        val headers: MutableMap<String, String> = createHeaderWithRegId(registrationId)
        if (authenticationHeaders != null) {
            headers.putAll(authenticationHeaders)
        }

        val executor = getThreadPoolExecutor(endpoint)
        // Runs on the endpoint's executor, so both success and error callbacks arrive on that
        // background thread.
        executor.execute {

            var eventErrorParams: MutableMap<String, String> = LinkedHashMap<String, String>()
            // Elapsed realtime is used so the duration reported to telemetry is unaffected by
            // wall-clock changes.
            val startTime = SystemClock.elapsedRealtime()
            var getAssocUriBuilder = endpoint.buildUpon()
            // The path resource is appended already encoded onto the endpoint.
            getAssocUriBuilder.appendEncodedPath(mAppContext.getString(R.string.get_associations_path))

            try {
                val networkAPI: ShadowfaxNetworkAPI = ShadowfaxNetworkAPI.getInstance(mAppContext)
                // The request body is an empty JSON object; the registration ID travels only in
                // the header.
                val responseString = networkAPI.executeJSONPost(mAppContext, getAssocUriBuilder.toString(), headers, "{}")

                /* Construct the Association object from the response */
                val associations = ResponseData.GetAssociationsResponse(responseString).associations
                val assocList = Association.fromJSONArray(associations)
                // Success telemetry always records status 200, with an empty params map.
                EventLogger.getInstance().logTelemetryEvent("shfx_get_associations_success", getAssocUriBuilder.toString(), SystemClock.elapsedRealtime() - startTime, 200, eventErrorParams)
                callback.onSuccess(assocList)
            } catch (e: HttpConnectionException) {
                // The handler turns the HTTP failure into an event name, params, a request error
                // code and a message for the callback.
                val response = ShadowfaxNetworkHandler.handleNetworkError("shfx_get_associations_failure",
                        "shfx_get_associations_network_failure", eventErrorParams, e, mAppContext, endpoint)
                EventLogger.getInstance().logTelemetryEvent(response.eventName, getAssocUriBuilder.toString(), SystemClock.elapsedRealtime() - startTime, e.responseCode, response.params)
                callback.onError(response.requestErrorCode, response.errorMsg)
            } catch (e: JSONException) {
                // Unparseable responses report code 6; this branch sends no telemetry event.
                callback.onError(6, ShadowfaxUtil.getErrorMessage(e.message))
            }
        }

    }

    @VisibleForTesting
    internal fun getAsyncRegisterCBCountDownLatch(): CountDownLatch? {
        return asyncRegisterCBCountDownLatch
    }

    @VisibleForTesting
    internal fun getBEStateMap(): Map<Uri, NotificationBackendState> {
        return mBEStateMap
    }

    /**
     * Routed through ShadowfaxUtil so the SDK level can be controlled from outside this class.
     */
    internal fun getBuildVersion() = ShadowfaxUtil.BuildVersionSDK_INT()

    @VisibleForTesting
    internal fun getCheckAndRefreshRegistrationIdTask(): CheckAndRefreshRegistrationIdTask {
        return mCheckAndRefreshRegistrationIdTask
    }

    /**
     * get NotificationManager
     */
    @VisibleForTesting
    internal fun getNotificationManager(): NotificationManager? {
        return systemServiceWrapper.getNotificationManager()
    }

    /**
     * get NotificationManagerCompat
     * @return provide NotificationManager singleton
     */
    @VisibleForTesting
    protected val notificationManagerCompat: NotificationManagerCompat
        get() = NotificationManagerCompat.from(mAppContext)

    /**
     * @return pushToken Returns cached push token
     */
    fun getPushToken(): String? {
        // Returns the in-memory token, which starts as the cached value and changes only through
        // setPushToken.
        return mPushToken
    }

    /**
     * @param endpoint Endpoint URL
     * @return RegistrationID for the given endpoint Uri
     */
    fun getRegistrationId(endpoint: Uri): String? {
        // Null when the endpoint has no state yet, as well as when its state holds no registration
        // ID.
        val beState: NotificationBackendState = mBEStateMap.get(endpoint) ?: return null
        return beState.registrationId
    }
    /**
     * Get the rivendell endpoint based on the environment
     * @param urlStr endpoint to be used for the network calls
     * @return the rivendell endpoint URL string
     */
    fun getRivendellEndpoint(urlStr: String): String? {
        // Only two exact default URLs are swapped for endpoints cached under the staging and
        // production keys; any other string is returned unchanged. A null result can come only
        // from those cache lookups.
        var rivendellEndpoint: String? = urlStr
        if (urlStr.equals("https://dev-int-api.push.example")) {
            rivendellEndpoint = ShadowfaxCache.getRivendellEndpoint(mAppContext, "sdfx_endpoint_staging")
        } else if (urlStr.equals("https://api.push.example")) {
            rivendellEndpoint = ShadowfaxCache.getRivendellEndpoint(mAppContext, "sdfx_endpoint_prod")
        }
        return rivendellEndpoint
    }

    internal fun getSingleThreadPoolExecutorMap(): Map<Uri, ThreadPoolExecutor> {
        return mSingleThreadPoolExecutorMap
    }

    /**
     * Get all subscriptions for a registration ID.
     * @param endpoint Endpoint URL
     * @param getSubReq optional request object with authentication headers and association data
     * @param callback callback on the request status and subscriptions
     */
    fun getSubscriptions(endpoint: Uri, getSubReq: GetSubscriptionRequest?, callback: IRequestCallback.IGetSubscriptionCallback) {
        val registrationId = getRegistrationId(endpoint)
        if (registrationId == null || registrationId.isBlank()) {
            callback.onError(4,
                    mAppContext.getString(R.string.shadowfax_error_no_reg_id)
            )
            return
        }

        /* Populate the headers */
        val headers: MutableMap<String, String> = createHeaderWithRegId(registrationId)
        // With no request object, only the registration ID header is sent.
        if (getSubReq != null) {
            val authenticationHeaders = getSubReq.authenticationHeaders
            if (authenticationHeaders != null) {
                headers.putAll(authenticationHeaders)
            }
        }
        val executor = getThreadPoolExecutor(endpoint)
        executor.execute {

            var eventErrorParams: MutableMap<String, String> = LinkedHashMap<String, String>()
            val startTime = SystemClock.elapsedRealtime()
            var getSubscriptionsUriBuilder = endpoint.buildUpon()
            // Starts empty so the JSON error branch can log whatever was received, or nothing if
            // the failure came before the response.
            var getSubscriptionResponseString = ""
            getSubscriptionsUriBuilder.appendEncodedPath(mAppContext.getString(R.string.get_subscriptions_path))
            try {
                val getSubscriptionsObject: RequestData.GetSubscriptions = RequestData.GetSubscriptions()
                 // The association filter is added to the body only when the request asks for it.
                 if (getSubReq != null && getSubReq.isWithAssociation) {
                     getSubscriptionsObject.associationJson =RequestData.Subscription.createRawAssociation(getSubReq.useGuidAsValue, getSubReq.type, getSubReq.value)
                 }
                val networkAPI = ShadowfaxNetworkAPI.getInstance(mAppContext)
                getSubscriptionResponseString = networkAPI.executeJSONPost(mAppContext, getSubscriptionsUriBuilder.toString(), headers, getSubscriptionsObject.toJson())

                /* construct the Subscription object from the response */
                val subscriptionsJSON = ResponseData.GetSubscriptionsResponse(getSubscriptionResponseString).subscriptions
                val subList = Subscription.fromJSONArray(subscriptionsJSON)
                EventLogger.getInstance().logTelemetryEvent("shfx_get_subscriptions_success", getSubscriptionsUriBuilder.toString(), SystemClock.elapsedRealtime() - startTime, 200, eventErrorParams)
                callback.onSuccess(subList)
            } catch (e: HttpConnectionException) {
                val response: ErrorLoggingResponse = ShadowfaxNetworkHandler.handleNetworkError("shfx_get_subscriptions_failure",
                        "shfx_get_subscriptions_network_failure", eventErrorParams, e, mAppContext, endpoint)
                EventLogger.getInstance().logTelemetryEvent(response.eventName, getSubscriptionsUriBuilder.toString(), SystemClock.elapsedRealtime() - startTime, e.responseCode, response.params)
                callback.onError(response.requestErrorCode, response.errorMsg)
            } catch (e: JSONException) {
                // The error params carry both the parser message and the raw response text.
                eventErrorParams["s_e_msg"] = e.message + " response string: " + getSubscriptionResponseString
                eventErrorParams["s_e_code"] = "6"
                val errMsg = ShadowfaxUtil.getErrorMessage(e.message)
                callback.onError(6, errMsg)
                // Logged with status 200, because an HTTP failure would have taken the other
                // branch; the callback has already been told of the error.
                EventLogger.getInstance().logTelemetryEvent("shfx_get_subscriptions_failure", getSubscriptionsUriBuilder.toString(), SystemClock.elapsedRealtime() - startTime, 200, eventErrorParams)
            }
        }

    }

    /**
     * Synchronized because it replaces defaultChannelData and the integration flag. Besides
     * construction it can be called again, and each call re-reads the config asset and starts
     * receiver setup again.
     */
    @Synchronized
    fun initRunningMode(context: Context) {
        val configJson = ShadowfaxUtil.loadJsonFromAsset("shadowfaxNotificationConfig.json", context)

        val obtainedChannelFromJSON = SFXNotificationManager.getDefaultChannelFromConfigJson(context, configJson)
        // A null result keeps the current channel, the default at construction time.
        if(obtainedChannelFromJSON!=null){
            defaultChannelData = obtainedChannelFromJSON
        }

        ShadowfaxEnvironment.setAutomaticRegistrationEnabledFromJson(context, configJson)
        // Saved in the field and reported to SFXNotificationManager, which are then told about the
        // initial token from the agent.
        isFCMAutoIntegration = SFXNotificationManager.isFCMAutoIntegration(context, configJson)
        SFXNotificationManager.onNotifyFCMIntegrationType(isFCMAutoIntegration)
        if (isFCMAutoIntegration) {
            // Only in auto-integration mode is the Firebase token fetched here and handed to
            // SFXNotificationManager.
            SFXCoreUtils.FirebaseTokenAgent().start(object : SFXCoreUtils.FirebaseTokenAgent.TokenListener {
                override fun onComplete(token: String) {
                    SFXNotificationManager.onFCMTokenRefresh(token)
                }
            })
        }
        // Receivers are set up with the application context, not the context passed in.
        val appContext = context.applicationContext
        setupReceivers(appContext, isFCMAutoIntegration)
        // Reports the current app-level notification toggle once per call.
        SFXNotificationManager.onNotifyAppNotificationStatus(areNotificationsEnabled())
    }


    /**
     * These internal methods are thin pass-throughs to the public, protected or abstract methods
     * they name.
     */
    internal fun internalAddTokenChangeListener(tag: String, tokenChangeListener: Shadowfax.TokenChangeListener) {
        addTokenChangeListener(tag, tokenChangeListener)
    }

    internal fun internalAssociate(endpoint: Uri, request: AssociateRequest, callback: IRequestCallback) {
        associate(endpoint, request, callback)
    }

    @VisibleForTesting
    internal fun internalGetNotificationManagerCompat(): NotificationManagerCompat {
        return notificationManagerCompat
    }

    internal fun internalRegister(endpoint: Uri, request: RegisterRequest, isForcedRegistrationRequest: Boolean, callback: IRequestCallback) {
        register(endpoint, request, isForcedRegistrationRequest, callback)
    }

    internal fun internalRemoveTokenChangeListener(tag: String) {
        removeTokenChangeListener(tag)
    }

    @VisibleForTesting
    fun isApiLevelAboveM() = true


    fun isFCMAutoIntegration(): Boolean {
        return isFCMAutoIntegration
    }

    /**
     * Whether logging of received notifications is enabled by remote config
     */
    protected fun isShfxNotificationReceivedEnabled(): Boolean {
        // Controlled by remote config, not by the local config asset.
        return ShadowfaxRemoteConfigManager.isFeatureEnabled(mAppContext, ShadowfaxRemoteConfigManager.Feature.SHFX_NOTIFICATION_RECEIVED_LOGGING_ENABLE)
    }

    /**
     * Load the notification backend state cached in Preferences.
     * @param endpoint Endpoint URL
     */
    internal fun loadBEStateFromCache(endpoint: Uri) {
        val cachedRegistrationID: String? = ShadowfaxCache.getCachedRegistrationId(mAppContext, endpoint)
        val cachedRegisteredIdentifiers: String? = ShadowfaxCache.getCachedRegisteredIdentifiers(mAppContext, endpoint)
        // The cache is used only when both the registration ID and the hashed identifiers are
        // present; otherwise the map is left untouched.
        if (cachedRegistrationID != null && cachedRegisteredIdentifiers != null) {
            updateBEStateMap(endpoint, cachedRegistrationID, cachedRegisteredIdentifiers)
        }
    }

    /**
     * log discarded notifications by type
     * @param cancelledNotificationCount count of discarded notifications
     */
    @VisibleForTesting
    fun logNotificationCancelled(cancelledNotificationCount: Int) {
        // A zero count sends no event.
        if (cancelledNotificationCount > 0) {
            val tagsMap: MutableMap<String, String> = HashMap()
            tagsMap["error_type"] = "limit_reached"
            tagsMap["notification_cancelled_count"] = cancelledNotificationCount.toString()
            EventLogger.getInstance().logNonUserInteractionEvent("notification_discarded", tagsMap)
        }
    }

    /**
     * Callers treat an empty string from this method as a missing A cookie and fail with error 11.
     */
    fun makeHeaderCookieString(accountCookies: List<HttpCookie>, deviceACookies: List<HttpCookie>) =
        ShadowfaxUtil.formatCookieListToString(mergeAllHeaderCookie(accountCookies, deviceACookies, ShadowfaxUtil.getBCookieData(mAppContext)))

    /**
     * Unlike associate, no Cookie header is added here; only the registration ID header and any
     * auth headers are sent.
     */
    fun manageSubscription(endpoint: Uri, request: SubscribeRequest, callback: IRequestCallback) {
        val registrationId = getRegistrationId(endpoint)
        if (registrationId == null || registrationId.isBlank()) {
            callback.onError(4,
                    mAppContext.getString(R.string.shadowfax_error_no_reg_id)
            )
            return
        }

        /* Populate the headers */
        val headers: MutableMap<String, String> = createHeaderWithRegId(registrationId)
        if (request.authenticationHeaders != null) {
            headers.putAll(request.authenticationHeaders)
        }
        val runnable: Runnable = SubscribeRequestRunnable(mAppContext, endpoint, headers, request, callback)
        val executor = getThreadPoolExecutor(endpoint)
        executor.execute(runnable)
    }

    fun mergeAllHeaderCookie(
        accountCookies: List<HttpCookie>,
        aCookies: List<HttpCookie>,
        bcookie: HttpCookie?
    ) : List<HttpCookie> {

            // HashMap iteration is unordered, so the returned list has no defined cookie order.
            val cookieDb: HashMap<String, HttpCookie> = HashMap()

            // Set bCookie in the cookie db
            if (bcookie != null) {
                // The B cookie is stored under the key B.
                cookieDb["B"] = bcookie
            }

            // Add the A Cookies, then the account cookies
            ShadowfaxUtil.setInMapFilterOutBCookie(aCookies, cookieDb)
            ShadowfaxUtil.setInMapFilterOutBCookie(accountCookies, cookieDb)

            val allCookies: MutableList<HttpCookie> = ArrayList()
            for ((_, value) in cookieDb) {
                allCookies.add(value)
            }
            return allCookies

    }

    /**
     * Handles refreshing the registration id.
     * @see CheckAndRefreshRegistrationIdTask
     */
    protected fun refreshRegistrationId() {
        // The third argument is true on this path, which setPushToken uses after a token change.
        mCheckAndRefreshRegistrationIdTask.execute(mAppContext, this, true)
    }

    /**
     * Register with the backend notification service.
     *
     * @param endpoint Endpoint URL
     * @param request  request object
     * @param callback callback on the request status
     */
    protected fun register(endpoint: Uri, request: RegisterRequest, isForcedRegistrationRequest: Boolean, callback: IRequestCallback) {
        // Mirrors associate: cookies are fetched asynchronously and the latch counts down after
        // asyncRegister returns.
        ShadowfaxUtil.asyncGetDeviceACookieList(mAppContext, object : ICookie {
            override fun onACookieReady(acookieData: ACookieData) {
                val acookieList: List<HttpCookie> =
                    ShadowfaxUtil.getACookieListFromACookieData(acookieData)

                asyncRegister(endpoint, request, isForcedRegistrationRequest, acookieList, callback)
                asyncRegisterCBCountDownLatch?.countDown()
            }
        })
    }

    @VisibleForTesting
    internal fun setAsyncRegisterCBCountDownLatch(cntDownLatch: CountDownLatch?) {
        asyncRegisterCBCountDownLatch = cntDownLatch
    }
    /**
     * This will store push token in the internal cache and update the existing registration with the latest token.
     * Updating the existing registration is critical to maintain the push token by the notification backend
     * service. Ignores the push token, if it remains same.
     *
     * @param pushToken a valid push token
     */
    fun setPushToken(pushToken: String?) {
        // Null, empty or unchanged tokens return without saving or refreshing anything.
        if (pushToken == null || pushToken.isEmpty() || pushToken == mPushToken) {
            return
        }
        mPushToken = pushToken
        ShadowfaxCache.savePushToken(mAppContext, pushToken)

        // Update the registration ID if registration completed before
        if (!mBEStateMap.isEmpty()) {
            val it: MutableIterator<Map.Entry<Uri, NotificationBackendState>> = mBEStateMap.entries.iterator()
            while (it.hasNext()) {
                val beState = it.next()
                if (beState.value.registrationId != null) {
                    refreshRegistrationId()
                    break
                }
            }
        }
    }

    /* Abstract functions that need to be implemented by the subclasses */
    abstract fun addTokenChangeListener(tag: String, tokenChangeListener: Shadowfax.TokenChangeListener)
    internal fun setupReceivers(context: Context, isFcmAutoIntegration: Boolean) {
        // Every call creates a new single-thread executor for the receiver setup work.
        Executors.newSingleThreadExecutor().execute(SetupReceiversRunnable(isFcmAutoIntegration, context))
    }
    abstract fun removeTokenChangeListener(tag: String)
    /**
     * Replaces any existing state for the endpoint with a new object built from the context,
     * endpoint and hashed identifiers.
     */
    fun updateBEStateMap(endpoint: Uri, registrationId: String, lastHashedRegisteredIdentifiers: String) {
        val beState = NotificationBackendState(mAppContext, endpoint, lastHashedRegisteredIdentifiers)
        mBEStateMap[endpoint] = beState
    }

    /**
     * Returns the single thread executor for the given endpoint, creating it on first use.
     */
    @Synchronized
    private fun getThreadPoolExecutor(endpoint: Uri): ThreadPoolExecutor {
        // Synchronized so two callers cannot both miss and create separate executors for the same
        // endpoint.
        var backgroundExecutorService: ThreadPoolExecutor? = mSingleThreadPoolExecutorMap[endpoint]
        if (backgroundExecutorService == null) {
            backgroundExecutorService = ShadowfaxThreadPoolExecutorUtil.createNamedSingleThreadExecutor()
            mSingleThreadPoolExecutorMap[endpoint] = backgroundExecutorService
        }
        return backgroundExecutorService
    }


    @Synchronized
    private fun asyncRegister(
        endpoint: Uri,
        request: RegisterRequest,
        isForcedRegistrationRequest: Boolean,
        deviceACookie: List<HttpCookie>,
        callback: IRequestCallback
    ) {
        // A null token and a blank token, handled next, both fail with error 7 before any cookie
        // work.
        val pushToken: String = mPushToken ?: kotlin.run {
            val errorMsg = "Push token is not available. Try doing registration later"
            callback.onError(7, errorMsg)
            return
        }

        if (pushToken.isBlank()) {
            val errorMsg = "Push token is not available. Try doing registration later"
            callback.onError(7, errorMsg)
            return
        }

        // Loads a persisted session into the map before the request is queued, so the registration
        // runnable sees the earlier state.
        if (!mBEStateMap.containsKey(endpoint)) {
            //Check for existing sessions in cache and add to internal database before registering
            loadBEStateFromCache(endpoint)
        }
        // No account cookies are passed here, so the header holds only the A cookies and the B
        // cookie.
        val cookie: String = makeHeaderCookieString(ArrayList<HttpCookie>(), deviceACookie)
        if (cookie.length == 0) {
            val noACookieErr = mAppContext.getString(R.string.shadowfax_error_no_acookie)
            callback.onError(11,
                    noACookieErr
            )
            YCrashManager.logHandledException(RuntimeException(noACookieErr))
            return
        }

        //Add Cookie header
        if (request.authenticationHeaders == null) {
            // The caller's request object is changed in place, so the Cookie header remains on it
            // after this call.
            request.authenticationHeaders = HashMap<String, String>()
        }
        // Replaces any Cookie value the caller supplied.
        request.authenticationHeaders!!.put(COOKIE_KEY, cookie)
        // The runnable receives this manager, the validated push token and serviceType.
        val runnable: Runnable = RegisterRequestRunnable(mAppContext, endpoint, request, pushToken,
                isForcedRegistrationRequest, callback, this, serviceType)
        val executors = getThreadPoolExecutor(endpoint)
        executors.execute(runnable)
    }

    companion object {
        const val TAG = "ShadowfaxNotifyManager"

        /**
         * Header name under which createHeaderWithRegId stores the registration ID.
         */
        const val REQUEST_HEADER_X_RIVENDELL_REGID = "x-rivendell-regid"
        /**
         * Format arguments in order: a string, an integer code and a message string.
         */
        const val ERROR_MESSAGE = "%s code: %d, message:%s"
        private const val COOKIE_KEY = "Cookie"
        const val EVENT_ERROR_UNHANDLED = "unhandledError"
        const val SERVICE_TYPE_FCM = "fcm"
        const val SERVICE_TYPE_ADM = "adm"

        /**
         * Synchronized on the companion, so concurrent calls to set the auto-mode flag in
         * EventLogger run one at a time.
         */
        @JvmStatic
        @Synchronized
        fun setIsAutoModeInEventLogger(isAuto: Boolean) { EventLogger.setIsAutoMde(isAuto) }

    }
}
