/*
 * Collects facts about the host app, device, OS and device identifiers into plain objects whose
 * @SerializedName keys fix their names when Gson serializes them. Each create method builds a
 * fresh object from system APIs on every call and shares no state with the others. Lookups that
 * fail are swallowed, so fields keep their defaults: null strings, zero sizes, false, or an empty
 * version. Only createDeviceIdsInfo queries Play services, which can block, so it is marked for a
 * worker thread.
 */
package com.quatador.mobile.shadowfax

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.core.hardware.display.DisplayManagerCompat

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.gson.annotations.SerializedName

import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DeviceIdentifiers {

    const val VALUE_SDK_NAME: String = "shadowfax"

    const val PUSH_SERVICE_FCM: String = "fcm"

    const val PUSH_SERVICE_ADM: String = "adm"

    const val OS_TYPE: String = "android"

    class AppInfo {
        @JvmField
        @SerializedName("id")
        var id: String? = null

        @JvmField
        @SerializedName("version")
        var version: String? = null

        @JvmField
        @SerializedName("sdkName")
        var sdkName: String? = null

        @JvmField
        @SerializedName("sdkVersion")
        var sdkVersion: String? = null
    }

    class DeviceInfo {
        @JvmField
        @SerializedName("model")
        var model: String? = null

        /**
         * Width and height stay 0 when getDisplayMetrics finds no display, because
         * createDeviceInfo copies whatever the empty DisplayMetrics holds.
         */
        @JvmField
        @SerializedName("width")
        var width = 0

        @JvmField
        @SerializedName("height")
        var height = 0
    }

    class OsInfo {
        @JvmField
        @SerializedName("type")
        var type: String? = null

        @JvmField
        @SerializedName("version")
        var version: String? = null

        @JvmField
        @SerializedName("apiLevel")
        var apiLevel = 0

        @JvmField
        @SerializedName("language")
        var language: String? = null

        @JvmField
        @SerializedName("region")
        var region: String? = null

        /**
         * Minutes east of UTC taken from the raw offset, so daylight saving is not included.
         */
        @JvmField
        @SerializedName("timezone")
        var timezone = 0

        @JvmField
        @SerializedName("timezoneId")
        var timezoneId: String? = null
    }

    class DeviceIds {
        @JvmField
        @SerializedName("gpaid")
        var gpaid: String? = null

        @JvmField
        @SerializedName("limitAdTracking")
        var limitAdTracking = false

        @JvmField
        @SerializedName("androidId")
        var androidId: String? = null

        @JvmField
        @SerializedName("legacyDeviceId")
        var legacyDeviceId: String? = null
    }

    @JvmStatic
    fun createAppInfo(context: Context): AppInfo {
        val appInfo: AppInfo = AppInfo()
        appInfo.id = context.getPackageName()
        appInfo.sdkName = VALUE_SDK_NAME
        appInfo.sdkVersion = "10.2.3"
        appInfo.version = getApplicationVersionName(context)
        return appInfo
    }

    @JvmStatic
    fun createDeviceInfo(context: Context): DeviceInfo {
        val deviceInfo: DeviceInfo = DeviceInfo()
        deviceInfo.model = Build.MODEL
        val curDisplayMetrics: DisplayMetrics = getDisplayMetrics(context)
        deviceInfo.width = curDisplayMetrics.widthPixels
        deviceInfo.height = curDisplayMetrics.heightPixels
        return deviceInfo
    }

    @JvmStatic
    fun createOsInfo(): OsInfo {
        val osInfo: OsInfo = OsInfo()
        osInfo.type = OS_TYPE
        osInfo.version = Build.VERSION.RELEASE
        osInfo.apiLevel = Build.VERSION.SDK_INT
        val locale: Locale = Locale.getDefault()
        // Joins language and country with a hyphen: "en" and "US" give "en-US", and a locale
        // without a country gives "en-".
        osInfo.language = locale.getLanguage() + "-" + locale.getCountry()
        osInfo.region = locale.getCountry()
        // TimeUnit.convert truncates toward zero. A raw offset of 19800000 ms (UTC+5:30) becomes
        // 330, and -18000000 ms becomes -300.
        osInfo.timezone = TimeUnit.MINUTES.convert(
            TimeZone.getDefault().getRawOffset()
                .toLong(), TimeUnit.MILLISECONDS
        ).toInt()
        osInfo.timezoneId = TimeZone.getDefault().getID()
        return osInfo
    }

    @JvmStatic
    @WorkerThread
    fun createDeviceIdsInfo(context: Context): DeviceIds {
        val deviceIds: DeviceIds = DeviceIds()
        deviceIds.legacyDeviceId = getLegacyDeviceId(context)
        try {
            val gpAdInfo: AdvertisingIdClient.Info? = getAdsClientInfo(context)
            // A null info (Play services not reporting SUCCESS) leaves gpaid null and
            // limitAdTracking false. A null id keeps gpaid null but still copies the opt-out flag.
            if (gpAdInfo != null) {
                if (gpAdInfo.getId() != null) {
                    deviceIds.gpaid = gpAdInfo.getId()
                }
                deviceIds.limitAdTracking = gpAdInfo.isLimitAdTrackingEnabled()
            }
        } catch (gpsNotAvailableException: GooglePlayServicesNotAvailableException) {
            //do nothing
        } catch (repairableException: GooglePlayServicesRepairableException) {
            //do nothing
        } catch (ioException: IOException) {
            //do nothing
        } catch (illegalStateException: IllegalStateException) {
        }
        // Read outside the try, so the Android ID is filled even when any of the four caught
        // exceptions ends the ad-id lookup early.
        deviceIds.androidId = getAndroidId(context)
        return deviceIds
    }

    private fun getApplicationVersionName(context: Context): String {
        val packageName: String = context.getPackageName()
        var appVersion: String = ""
        try {
            val packageInfo: PackageInfo = context.getPackageManager().getPackageInfo(packageName, 0)
            // Any failure, such as the package not being found, is swallowed and the empty string
            // is returned.
            appVersion = packageInfo.versionName
        } catch (e: Exception) {
            //do nothing
        }
        return appVersion
    }

    // SHA-1 of the serial number (when known) followed by the Android ID
    @JvmStatic
    fun getLegacyDeviceId(context: Context): String {
        val sb: StringBuilder = StringBuilder()
        // Build.SERIAL is used only when it is non-empty and not the literal "unknown"; otherwise
        // the hash covers the Android ID alone.
        val str: String? = Build.SERIAL.takeIf { !TextUtils.isEmpty(it) && it != "unknown" }
        if (str != null) {
            sb.append(str)
        }
        sb.append(getAndroidId(context))
        return ShadowfaxUtil.computeSHA1(sb.toString())
    }

    private fun getAndroidId(context: Context): String? {
        // The key "android_id" is the Settings.Secure.ANDROID_ID setting, and the result is null
        // when no value is stored.
        return Settings.Secure.getString(context.getContentResolver(), "android_id")
    }

    fun getDisplayMetrics(context: Context): DisplayMetrics {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        var display: Display? = null
        // From API 30 the display comes from DisplayManagerCompat with id 0, the default display.
        // Any Throwable there falls back to WindowManager.getDefaultDisplay, which is the only
        // route on older releases.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                val db: DisplayManagerCompat = DisplayManagerCompat.getInstance(context)
                display = db.getDisplay(0)
            } catch (ex: Throwable) {
                val windowManager: WindowManager? = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                if (windowManager != null) {
                    display = windowManager.getDefaultDisplay()
                }
            }
        } else {
            val windowManager: WindowManager? = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay()
            }
        }
        // With no display found, the metrics are returned untouched and all zero. Otherwise
        // getRealMetrics reports the full screen size, including system bars.
        if (display != null) {
            display.getRealMetrics(displayMetrics)
        }
        return displayMetrics
    }

    @VisibleForTesting
    @Throws(GooglePlayServicesNotAvailableException::class, IOException::class, GooglePlayServicesRepairableException::class)
    private fun getAdsClientInfo(context: Context): AdvertisingIdClient.Info? {
        // Calls the advertising-id client only when Play services reports SUCCESS. Any other
        // status returns null, which createDeviceIdsInfo treats as having no ad data.
        return if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        ) AdvertisingIdClient.getAdvertisingIdInfo(context) else null
    }
}
