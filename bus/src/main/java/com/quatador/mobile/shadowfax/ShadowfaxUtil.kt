/*
 * Gathers shared helpers for push notifications: turning incoming FCM RemoteMessages or ADM
 * Intents into ShadowfaxNotificationMessageData, building click and action Intents that are
 * checked against the PackageManager, reading cookies from the BCookieProviderFactory provider,
 * and small JSON, hashing, logging and bitmap utilities. Both conversion paths first pass through
 * isPsaMessage, then parse the "sfx_gen" payload with jsonToMap and stamp the message with an id
 * from a shared AtomicInteger. Most intent builders end in validateClickActionIntent, which yields
 * null when no activity can handle the intent. The object keeps two pieces of state: the id
 * counter and a single Gson instance.
 */
package com.quatador.mobile.shadowfax

import network.Breadcrumbs
import network.HttpClientFactory

import bcookie.ICookie
import bcookie.ACookieData

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.quatador.mobile.shadowfax.messaging.internal.SFXNotificationManager
import com.quatador.mobile.shadowfax.messaging.util.SafeRunnable

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpCookie
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import bcookie.BCookieProviderFactory
import bcookie.CookieData
import bcookie.CookieProvider

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

object ShadowfaxUtil {
    /**
     * EQUAL and SEMICOLON join name=value pairs in formatCookieListToString and bundleToString.
     */
    private const val EQUAL = "="
    private const val SEMICOLON = ";"
    private const val TAG = "ShadowfaxUtil"
    /**
     * These names are passed to getMessageDigest by computeSHA1; an unknown name makes
     * getMessageDigest return null.
     */
    private const val SHA1_ALGORITHM = "SHA-1"
    private const val UTF8_CHARSET = "UTF-8"
    private const val PARAM_ERROR_CODE = "errorCode"

    @JvmStatic
    @Synchronized
    fun asyncGetDeviceACookieList(context: Context, callback: ICookie) {
        getACookieProvider(context)?.apply { fetchCookies(null, callback) }
    }

    /**
     * getAndIncrement gives concurrent callers distinct values, rising by one per call from the
     * uptime seed. Past Int.MAX_VALUE the counter wraps to negative ids.
     */
    @JvmStatic
    fun nextNotificationId(): Int {
        return nextIdGen.getAndIncrement()
    }

    /**
     * Each call builds a new client with its own Cache in the app cache directory. The cache is
     * sized by the shadowfax_okhttp_cache_size integer resource, which okhttp's Cache reads as a
     * maximum in bytes. newBuilder keeps the factory's settings and the Breadcrumbs interceptor,
     * and adds only the cache.
     */
    @JvmStatic
    fun createOkHttpClient(context: Context): OkHttpClient {
        val interceptorList = mutableListOf<Interceptor>()
        interceptorList.add(Breadcrumbs.create(context, 0))
        val size = context.resources.getInteger(R.integer.shadowfax_okhttp_cache_size).toLong()
        val cacheFile = context.cacheDir
        val rspCache = Cache(cacheFile, size)
        return HttpClientFactory.createClient(interceptorList).newBuilder().cache(rspCache).build()
    }

    /**
     * From API 26, enabled notifications are not enough: at least one channel must have an
     * importance other than IMPORTANCE_NONE. Example: two channels both at IMPORTANCE_NONE give
     * false, while no channels at all give true. Below API 26 the app-wide switch alone decides.
     */
    @JvmStatic
    fun currentNotificationsPermission(nm: NotificationManagerCompat): Boolean {
        val areNotificationsEnabled = nm.areNotificationsEnabled()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && areNotificationsEnabled) {
            val notificationChannels = nm.notificationChannels
            // permitted when there are no channels or at least one channel is not blocked
            var hasOpenChannel = notificationChannels.isEmpty()
            for (channel in notificationChannels) {
                if (channel.importance != NotificationManager.IMPORTANCE_NONE) {
                    hasOpenChannel = true
                    break
                }
            }
            // areNotificationsEnabled is already true in this branch, so the result equals
            // hasOpenChannel.
            return areNotificationsEnabled && hasOpenChannel
        }
        return areNotificationsEnabled
    }

    /**
     * Builds a Cookie-header-style string. A null list gives "", null entries are skipped, and
     * each pair ends with a semicolon with no space. Example: cookies A=1 and C=2 give "A=1;C=2;".
     */
    @JvmStatic
    fun formatCookieListToString(cookieList: List<HttpCookie?>?): String {
        if (cookieList == null) {
            return ""
        }
        val sb = StringBuffer()
        for (`object` in cookieList) {
            if (`object` == null) {
                continue
            }
            sb.append(`object`.name).append(EQUAL).append(`object`.value).append(SEMICOLON)
        }
        return sb.toString()
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, for example "[1]" or
     * "abc".
     */
    @JvmStatic
    fun from(jsonString: String): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(jsonString)
        } catch (_: JSONException) {
        }
        return jsonObject
    }

    /**
     * The primary cookie is always added first. The secondary cookie is added second only when it
     * is non-null, so the list holds one or two entries.
     */
    @JvmStatic
    fun getACookieListFromACookieData(aCookieData: ACookieData): MutableList<HttpCookie> {
        val listAcookieFetched = ArrayList<HttpCookie>()

        // Gets the primary cookie and the optional secondary cookie
        val a1Cookie = aCookieData.primaryCookie()
        val a3SecondaryCookie = aCookieData.secondaryCookie()
        listAcookieFetched.add(a1Cookie)
        if (a3SecondaryCookie != null) {
            listAcookieFetched.add(a3SecondaryCookie)
        }
        return listAcookieFetched
    }

    /**
     * Wraps the deeplink in an ACTION_VIEW intent that starts a new task and clears the activities
     * above the target. The message data rides inside a nested Bundle under its own extra key. The
     * result is null when no activity resolves the URI; when one of them belongs to this app, the
     * intent is pinned to this app's package.
     */
    @JvmStatic
    fun getDeeplinkIntent(
        context: Context,
        deeplinkData: String,
        theNotificationMessageData: ShadowfaxNotificationMessageData,
        flags: Int
    ): Intent? {
        val baseIntent = Intent(Intent.ACTION_VIEW)
        baseIntent.setData(Uri.parse(deeplinkData))
        baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val extras = Bundle()
        extras.putParcelable("sfx_PsaRemoteMessagedata", theNotificationMessageData)
        baseIntent.putExtra("sfx_deeplink_PsaRemoteMessagedata_bundle", extras)
        return validateClickActionIntent(
            context.packageManager, baseIntent,
            context.packageName
        )
    }

    /**
     * Null when no unexpired B cookie exists.
     */
    @JvmStatic
    fun getBCookie(context: Context?): String? {
        return getBCookieData(context)?.value
    }

    @JvmStatic
    fun getBCookieData(context: Context?): HttpCookie? {
        val cookieData = BCookieProviderFactory.getInstance(context).cookieData
        return getBCookieHttpCookie(cookieData)
    }

    /**
     * A cookie counts only while hasExpired() is false. A null CookieData, a null cookie or an
     * expired cookie all give null.
     */
    @JvmStatic
    @VisibleForTesting
    fun getBCookieHttpCookie(cookieData: CookieData?): HttpCookie? {
        val httpCookie = cookieData?.cookie
        if (httpCookie != null && !httpCookie.hasExpired()) {
            return httpCookie
        }
        return null
    }

    /**
     * Changes and returns the same object, so calls can be chained. With Android's JSONObject a
     * null value removes the key, and a rejected put only prints the stack trace, leaving the
     * object unchanged.
     */
    @JvmStatic
    fun addKeyToJson(
        jsonObject: JSONObject,
        key: String,
        netTypeObject: Any?
    ): JSONObject {
        try {
            jsonObject.put(key, netTypeObject)
        } catch (je: JSONException) {
            je.printStackTrace()
        }

        return jsonObject
    }

    /**
     * From API 33 the POST_NOTIFICATIONS runtime grant decides; below that, the app-level
     * notification switch decides. Unlike currentNotificationsPermission, channel importance is
     * not checked here.
     */
    @JvmStatic
    fun hasNotificationPermission(
        context: Context,
        nm: NotificationManagerCompat
    ): Boolean {
        return if (BuildVersionSDK_INT() >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            nm.areNotificationsEnabled()
        }
    }

    /**
     * Returns the same factory instance that getBCookieData reads from.
     */
    @JvmStatic
    fun getACookieProvider(context: Context): CookieProvider? {
        return BCookieProviderFactory.getInstance(context)
    }

    /**
     * Builds an explicit intent to PsaNotificationHandleActivity with the message data, label,
     * type and cta as extras, plus a NOTIFICATION_ACTION extra chosen from type. Type is
     * lowercased with the default locale first, so "Web" maps to NOTIFICATION_ACTION_WEB. The
     * three article_* types share the deeplink action with "deeplink". Any unlisted type,
     * including "", falls back to NOTIFICATION_ACTION_DELETE.
     */
    @JvmStatic
    fun getActionIntent(
        context: Context,
        label: String,
        type: String,
        cta: String,
        theNotificationMessageData: ShadowfaxNotificationMessageData
    ): Intent {
        val notificationIntent = Intent(
            context,
            PsaNotificationHandleActivity::class.java
        )
        notificationIntent.putExtra("sfx_PsaRemoteMessagedata", theNotificationMessageData)
        notificationIntent.putExtra("label", label)
        notificationIntent.putExtra("type", type)
        notificationIntent.putExtra("cta", cta)
        val msgType = type.lowercase(Locale.getDefault())
        val msgIntentAction: String
        msgIntentAction = when (msgType) {
            "playstore" -> {
                "NOTIFICATION_ACTION_OPEN_PLAYSTORE"
            }

            "deeplink" -> {
                "NOTIFICATION_ACTION_DEEPLINK"
            }

            "web" -> {
                "NOTIFICATION_ACTION_WEB"
            }

            "article_story" -> {
                "NOTIFICATION_ACTION_DEEPLINK"
            }

            "article_video" -> {
                "NOTIFICATION_ACTION_DEEPLINK"
            }

            "article_slideshow" -> {
                "NOTIFICATION_ACTION_DEEPLINK"
            }

            "settings" -> {
                "NOTIFICATION_ACTION_SETTINGS"
            }

            else -> {
                "NOTIFICATION_ACTION_DELETE"
            }
        }
        notificationIntent.putExtra("NOTIFICATION_ACTION", msgIntentAction)
        return notificationIntent
    }

    /**
     * Null when nothing can open the URL. When this app itself handles the URL, the intent is
     * pinned to this app's package.
     */
    @JvmStatic
    fun getWebLinkIntent(
        context: Context,
        urlStr: String,
        flags: Int
    ): Intent? {
        var baseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
        return validateClickActionIntent(
            context.packageManager, baseIntent,
            context.packageName
        )
    }

    @JvmStatic
    fun getPlaystoreIntent(context: Context, appPackageName: String): Intent? {
        var baseIntent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                "market://details?id=" + appPackageName
            )
        )
        val validatedIntent: Intent? =
            validateClickActionIntent(
                context.packageManager, baseIntent,
                appPackageName
            )
        if (validatedIntent != null) {
            baseIntent = validatedIntent
            baseIntent.setPackage("com.android.vending")
        } else {
            baseIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + appPackageName
                )
            )
        }
        return baseIntent
    }

    /**
     * Application-details settings are addressed with a package: URI. Any other action gets the
     * package as an extra: EXTRA_APP_PACKAGE from API 26, or the app_package and app_uid extras
     * below it. The SDK level comes in as a parameter, so the caller chooses the branch. The
     * result is null when no activity handles the action.
     */
    @JvmStatic
    fun getOpenSettingsIntent(
        context: Context, settingAction: String,
        BuildVersionSdkInt: Int
    ): Intent? {
        val intent = Intent(settingAction)
        if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS == settingAction) {
            intent.setData(Uri.parse("package:" + context.packageName))
        } else {
            if (BuildVersionSdkInt >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                intent.putExtra("app_package", context.packageName)
                intent.putExtra("app_uid", context.applicationInfo.uid)
            }
        }
        return validateClickActionIntent(
            context.packageManager, intent,
            context.packageName
        )
    }

    /**
     * Null gives "", and empty or already-uppercase strings come back unchanged. Otherwise only
     * the first character is uppercased, so "hello" gives "Hello" and "hELLO" gives "HELLO".
     */
    @JvmStatic
    @VisibleForTesting
    fun capitalizeFirstChar(str: String?): String {
        return if ((str == null) || (str.length == 0) || (Character.isUpperCase(str[0]))) {
            str ?: ""
        } else Character.toUpperCase(str[0]) + str.substring(1)
    }

    /**
     * Returns 0 for text that is not a JSON object, lacks errorCode, or holds an errorCode that is
     * not an integer, since every Throwable is swallowed. Example: {"errorCode":"401"} gives 401,
     * because getInt converts numeric strings; {"errorCode":"x"} gives 0.
     */
    @JvmStatic
    fun errorCodeFromMessage(message: String): Int {
        var errorCode = 0 // zero is no error
        try {
            val jsonMsg = JSONObject(message)
            if (jsonMsg.has(PARAM_ERROR_CODE)) {
                errorCode = jsonMsg.getInt(PARAM_ERROR_CODE)
            }
        } catch (_: Throwable) {
        }
        return errorCode
    }

    /**
     * Produces lowercase hex of the UTF-8 SHA-1 digest. Formatter writes each byte as two
     * characters, negative bytes included, so the result is 40 characters. If no digest can be
     * computed, the input is returned unhashed.
     */
    @JvmStatic
    fun computeSHA1(s: String): String {
        val content = getMessageDigest(s, SHA1_ALGORITHM, UTF8_CHARSET)
            ?: return s

        val formatter = Formatter()
        for (b in content) {
            formatter.format("%02x", b)
        }
        val shaString = formatter.toString()
        formatter.close()

        return shaString
    }

    @JvmStatic
    fun computeFNV1A(input: String): String {
        return Fnv1aHash.hash64(input)
    }

    /**
     * Flattens one level of a JSON object into string pairs. getString turns numbers and booleans
     * into text, and nested objects or arrays into their JSON text. Example: {"a":1,"b":{"c":2}}
     * gives a="1" and b="{"c":2}". Null, empty or unparsable input gives an empty map, and parse
     * errors are logged.
     */
    @JvmStatic
    fun jsonToMap(json: String?): HashMap<String, String> {
        var keyVal: String
        var json = json
        var map: HashMap<String, String> = HashMap()
        // Null is folded into "", so the single isEmpty check covers both cases.
        if (json == null) {
            json = ""
        }
        if (TextUtils.isEmpty(json)) {
            return map
        }
        try {
            val jObject = JSONObject(json)
            val keysItr: Iterator<String> = jObject.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                keyVal = jObject.getString(key)
                map[key] = keyVal
            }
        } catch (ex: Exception) {
            Log.e(
                TAG, "+++ Error converting json to map - " +
                        ex.message
            )
        }
        return map
    }

    /**
     * Copies cookies into outMap keyed by name, skipping any cookie named exactly "B" (the check
     * is case-sensitive). A later cookie with the same name replaces an earlier one. Entries
     * already in outMap under other names are kept.
     */
    @JvmStatic
    fun setInMapFilterOutBCookie(inCookies: List<HttpCookie>, outMap: HashMap<String, HttpCookie>) {
        for (cookie in inCookies) {
            if ("B" == cookie.name) {
                continue
            }
            outMap[cookie.name] = cookie
        }
    }

    /**
     * Null data gives an empty map. Otherwise msg_shfx_type is set first, then each metrics JSON
     * entry with a non-empty value is added. Because the metrics come after it, a metrics key also
     * named msg_shfx_type overwrites it.
     */
    @JvmStatic
    fun getShadowfaxNotificationAnalytics(data: ShadowfaxNotificationMessageData?): HashMap<String, String> {
        val trackingMap = HashMap<String, String>()
        if (data != null) {
            trackingMap["msg_shfx_type"] = "${data.notificationType}"
            if (!data.metrics.isBlank()) {
                val metricsMap = jsonToMap(data.metrics)
                val filteredMetricsMap = metricsMap.filterNot { it.value.isEmpty() }
                trackingMap.putAll(filteredMetricsMap)
            }
        }
        return trackingMap
    }

    /**
     * An FCM message counts as PSA only when its data map carries sfx_gen and it has no
     * notification payload, meaning data-only messages. Anything else is logged at debug level and
     * rejected.
     */
    @JvmStatic
    fun isPsaMessage(message: RemoteMessage?): Boolean {
        return if ((message != null) && (message.data != null) && (message.data.get("sfx_gen") != null) && (message.notification == null)) {
            true
        } else {
            Log.d(
                TAG,
                "+++ Can't convert FCM message to psa Message as this was not a Psa based notification."
            )
            false
        }
    }

    /**
     * For ADM intents only the presence of the sfx_gen extra key matters; its value may be null or
     * empty.
     */
    @JvmStatic
    fun isPsaMessage(intent: Intent?): Boolean {
        return if ((intent != null) && (intent.extras != null) && intent.extras!!.containsKey(
                "sfx_gen"
            )
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Copies the sender, the sent time and the title, body, rmeta, metrics, icon, type,
     * channel_id, act, cta, priority, psa and tag data entries; any of these entries may be null
     * when absent. sfx_gen is parsed as JSON into the psa data map. A fresh id comes from
     * nextNotificationId, so converting the same message twice gives two different ids.
     */
    @JvmStatic
    fun convertFcmMessageToShadowfaxNotificationMessageData(message: RemoteMessage?): ShadowfaxNotificationMessageData? {
        if (!isPsaMessage(message)) {
            return null
        }
        val notificationMessageDataBuilder = ShadowfaxNotificationMessageData.Builder()
        // isPsaMessage returning true guarantees that message is non-null here.
        notificationMessageDataBuilder.from(message!!.from).sentTime(message.sentTime)
        val map = message.data

        // Populate downgrade data
        notificationMessageDataBuilder.title(map["title"]).body(map["body"])
            .meta(map["rmeta"]).metrics(map["metrics"])

        // Extract psaGen data map from JSON String
        val psaGenData =
            jsonToMap(map["sfx_gen"])
        notificationMessageDataBuilder.notificationId(nextNotificationId())
            .psaData(psaGenData).icon(map["icon"]).type(map["type"])
            .channelId(map["channel_id"])
            .action(map["act"]).ctaData(map["cta"])
            .priority(map["priority"]).psa(map["psa"])
            .tag(map["tag"])
        return notificationMessageDataBuilder.build()
    }

    /**
     * Fills the same fields as the FCM path except sender and sent time. Bundle.getString with a
     * default turns missing or null extras into "" instead of null.
     */
    @JvmStatic
    fun convertADMMessageToShadowfaxNotificationMessageData(intent: Intent?): ShadowfaxNotificationMessageData? {
        if (!isPsaMessage(intent)) {
            return null
        }
        // isPsaMessage returning true guarantees that both intent and its extras are non-null.
        val extras = intent!!.extras
        val notificationMessageDataBuilder = ShadowfaxNotificationMessageData.Builder()
        val psaGenData = jsonToMap(extras!!.getString("sfx_gen", ""))
        notificationMessageDataBuilder.notificationId(nextNotificationId()).psaData(psaGenData)
            .title(extras.getString("title", ""))
            .body(extras.getString("body", "")).type(
                extras.getString(
                    "type",
                    ""
                )
            )
            .channelId(extras.getString("channel_id", "")).action(
                extras.getString(
                    "act",
                    ""
                )
            ).ctaData(extras.getString("cta", ""))
            .priority(extras.getString("priority", "")).icon(
                extras.getString(
                    "icon",
                    ""
                )
            )
            .meta(extras.getString("rmeta", "")).metrics(
                extras.getString(
                    "metrics",
                    ""
                )
            )
            .psa(extras.getString("psa", "")).tag(
                extras.getString(
                    "tag",
                    ""
                )
            )
        return notificationMessageDataBuilder.build()
    }

    /**
     * Null and missing extras both become "".
     */
    @JvmStatic
    fun getStringExtra(intent: Intent, name: String?): String {
        return intent.getStringExtra(name) ?: ""
    }

    /**
     * Writes one key=value line per entry using toString, so a null value prints as "null". A null
     * bundle gives "". The order follows the bundle's key set.
     */
    @JvmStatic
    @VisibleForTesting
    fun bundleToString(bundle: Bundle?): String {
        val output = StringBuilder()
        if (bundle != null) {
            val keySet = bundle.keySet()

            for (key in keySet) {
                val value = bundle[key]

                output.append(key).append(EQUAL)
                    .append(value.toString()).append("\n")
            }
        }
        return output.toString()
    }

    @JvmStatic
    fun logIntent(intent: Intent?, tag: String, isEnableLogging: Boolean) {
        // When logging is off, the bundle is never formatted.
        if (isEnableLogging) {
            Log.i(tag, "+++ " + bundleToString(intent?.extras))
        }
    }

    @JvmStatic
    fun logRemoteMessage(message: RemoteMessage?, tag: String, isEnableLogging: Boolean) {
        // toIntent carries the message data as intent extras, so the same formatting applies.
        logIntent(message?.toIntent(), tag, isEnableLogging)
    }

    @JvmStatic
    internal fun CoverageTestMarker(str: String) {
        println("+++ " + str)
    }

    /**
     * Turns null into "" and returns any other string unchanged.
     */
    @JvmStatic
    fun getErrorMessage(errorMsg: String?) : String {
        var ePassedMsg: String
        if (errorMsg == null) {
            ePassedMsg = ""
        } else {
            ePassedMsg = errorMsg
        }
        return ePassedMsg
    }

    /**
     * Overdue when the granted flag differs from the cached one, or when it matches and more than
     * lastCheckSpanInMillis has passed since the cached timestamp. Example: cached (1000, true),
     * now 5000, span 3000, granted true: 4000 > 3000, so it is overdue. With a span of 4000 it is
     * not, because the comparison is strict.
     */
    @JvmStatic
    fun notificationPermissionStatusOverdue(
        context: Context,
        lastCheckSpanInMillis: Long,
        isPermissionGranted: Boolean
    ): Boolean {
        // check if the status matches & the last permission update is within timestamp
        val lastNotificationPermissionSharedInfo = ShadowfaxCache.getLastLogNotificationPermissionStatusTimestamp(context)
        val lastNotificationTimestamp = lastNotificationPermissionSharedInfo.first
        val previousNotificationPermissionStatus = lastNotificationPermissionSharedInfo.second

        // overdue if the status changed or if the given time span has passed
        return if ((isPermissionGranted == previousNotificationPermissionStatus)) {
            val timeCheckCurrentMillis = System.currentTimeMillis()
            val timeCheckRequestedMillis = lastNotificationTimestamp.toLong()
            val timeCheckInMillis = timeCheckCurrentMillis - timeCheckRequestedMillis
            timeCheckInMillis > lastCheckSpanInMillis
        } else {
            true
        }
    }

    /**
     * Null when the asset cannot be read. Content that is read but is not a valid JSON object
     * throws JSONException to the caller.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun loadJsonFromAsset(fileName: String, context: Context): JSONObject? {
        val jsonString = readInJsonFromAsset(fileName, context)
        return if (jsonString != null) JSONObject(jsonString) else null
    }

    /**
     * Lines are joined without newline characters, and InputStreamReader decodes with the default
     * charset. Any Throwable while opening or reading is logged at verbose level and makes the
     * result null, even if some lines were already read.
     */
    @JvmStatic
    @VisibleForTesting
    internal fun readInJsonFromAsset(fileName: String, context: Context): String? {
        var assetStream: InputStream? = null
        var jsonFileReader: BufferedReader? = null
        var jsonString: StringBuilder? = null
        var result: String? = null
        try {
            assetStream = assetOpenFile(fileName, context)
            jsonFileReader = BufferedReader(InputStreamReader(assetStream))
            jsonString = StringBuilder()
            var line: String?

            while (jsonFileReader.readLine().also { line = it } != null) {
                jsonString.append(line)
            }
        } catch (ex: Throwable) {
            Log.v(TAG, "+++ loadJsonFromAsset() - $fileName; " + ex.message)
            jsonString = null
        }

        try {
            // The stream is closed before the reader. An IOException from the first close skips
            // the second.
            assetStream?.close()
            jsonFileReader?.close()
        } catch (ignore: IOException) {
        }

        if (jsonString != null) {
            result = jsonString.toString()
        }

        return result
    }

    /**
     * Any failure to start, such as ActivityNotFoundException or SecurityException, is logged at
     * debug level and swallowed, so the caller gets no signal that nothing opened.
     */
    @JvmStatic
    fun safeStartActivity(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (risk: Throwable) {
            Log.d("safeStartActivity", "+++ !!! can't start activity. $risk")
        }
    }

    @JvmStatic
    fun BuildConfig_DEBUG(): Boolean {
        return BuildConfig.DEBUG
    }

    /**
     * hasNotificationPermission and validateClickActionIntent read the SDK level through this
     * function instead of reading Build directly.
     */
    @JvmStatic
    fun BuildVersionSDK_INT(): Int {
        return Build.VERSION.SDK_INT
    }

    @JvmStatic
    @VisibleForTesting
    @Throws(IOException::class)
    internal fun assetOpenFile(fileName: String, context: Context): InputStream {
        // Opens the asset through the application context's AssetManager and throws IOException
        // when the asset is missing.
        return context.applicationContext.assets.open(fileName)
    }

    @JvmStatic
    @VisibleForTesting
    fun getMessageDigest(text: String, algorithm: String, charSet: String): ByteArray? {
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance(algorithm)
            val content = text.toByteArray(Charset.forName(charSet))
            digest.update(content)
        } catch (_: Exception) {
            return null
        }
        return digest.digest()
    }

    /**
     * Returns null when no activity resolves the intent. From API 23, MATCH_ALL lists every match,
     * not only activities in the default category. For ACTION_VIEW, if any resolver's package name
     * or activity class name equals appPackageName ignoring case, the intent is restricted to
     * appPackageName. Otherwise it is returned as is. The intent passed in is changed in place.
     */
    @JvmStatic
    fun validateClickActionIntent(
        packageManager: PackageManager,
        clickActionIntent: Intent,
        appPackageName: String
    ): Intent? {
        val resolveInfoList: List<ResolveInfo> = if (BuildVersionSDK_INT() >= Build.VERSION_CODES.M) {
            packageManager.queryIntentActivities(clickActionIntent, PackageManager.MATCH_ALL)
        } else {
            packageManager.queryIntentActivities(clickActionIntent, 0)
        }
        if (resolveInfoList.isEmpty()) {
            return null
        }
        // prefer the app's own activity for view actions it can handle
        if (Intent.ACTION_VIEW == clickActionIntent.action) {
            for (info in resolveInfoList) {
                if (appPackageName.equals(info.activityInfo.packageName, ignoreCase = true)
                    || appPackageName.equals(info.activityInfo.name, ignoreCase = true)
                ) {
                    clickActionIntent.setPackage(appPackageName)
                    return clickActionIntent
                }
            }
        }
        return clickActionIntent
    }

    fun postSafeRunnable(safeRunnable: SafeRunnable) {
        (SFXNotificationManager.callbackHandler ?: Handler(
            Looper.getMainLooper()
        )).post(safeRunnable)
    }

    /**
     * toInt keeps only the low 32 bits of the uptime, so after about 24.8 days of uptime (2^31 ms)
     * the seed can start out negative.
     */
    private var nextIdGen = AtomicInteger(SystemClock.uptimeMillis().toInt())

    private val mGson: Gson = GsonBuilder().disableHtmlEscaping().create()

    @JvmStatic
    fun getGson(): Gson {
        return mGson
    }

    /**
     * Returns the source bitmap itself when it already fits both bounds. Otherwise CENTER fit
     * scales by the smaller of the two ratios, keeping the aspect ratio. Example: 400x200 into
     * 100x100 scales by 0.25 to give 100x50, and 100x300 into 200x150 scales by 0.5 to give
     * 50x150. Filtering is enabled for the resize.
     */
    @JvmStatic
    fun getScaledDownBitmap(srcBmp: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        if ((newWidth >= srcBmp.width) && (newHeight >= srcBmp.height)) {
            return srcBmp
        }
        val m = Matrix()
        val src = RectF(0f, 0f, srcBmp.width.toFloat(), srcBmp.height.toFloat())
        val dst = RectF(0f, 0f, newWidth.toFloat(), newHeight.toFloat())
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
        return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.width, srcBmp.height, m, true)
    }
}
