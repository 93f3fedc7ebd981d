package com.quatador.mobile.shadowfax

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import java.util.Locale

/**
 * Utility class for accessing and writing a [SharedPreferences] file for the purpose of storing
 * Shadowfax information such as the registration ID and timestamp for when the last successful
 * registration was completed.
 */
object ShadowfaxCache {
    /**
     * Keys without an endpoint prefix are global to the file. Registration id, timestamp and
     * hashed identifiers are stored per endpoint under "<endpoint>_<key>".
     */
    const val KEY_PUSH_TOKEN = "pushToken"
    const val KEY_REGISTRATION_ID = "regId"
    const val KEY_LAST_REGISTERED_TIMESTAMP = "last_registered_timestamp"
    const val KEY_LAST_HASHED_REGISTERED_IDENTIFIERS = "last_hashed_registered_identifiers"
    const val KEY_LAST_STARTUP_TIMESTAMP = "last_startup_timestamp"
    const val KEY_LAST_STORED_NOTIFICATION_PERMISSION = "last_stored_notification_permission"

    /**
     * These values are both the type argument of getRivendellEndpoint and the preferences key
     * holding an override for that type.
     */
    const val KEY_RIVEDELL_ENDPOINT_PROD = "sdfx_endpoint_prod"
    const val KEY_RIVEDELL_ENDPOINT_STAGING = "sdfx_endpoint_staging"

    const val SHADOWFAX_SHARED_PREFS = "com_quatador_mobile_shadowfax_shared_prefs"
    const val KEY_UPDATED_CACHED_VALSATEC_ENDPOINT = "KEY_UPDATED_CACHED_VALSATEC_ENDPOINT"
    // separates an endpoint from the key suffix in per-endpoint cache keys
    internal const val DELIMITER_UNDERSCORE = "_"

    @JvmStatic
    fun savePushToken(context: Context, pushToken: String) {
        putString(context, KEY_PUSH_TOKEN, pushToken)
    }

    @JvmStatic
    fun getCachedPushToken(context: Context): String? {
        return getString(context, KEY_PUSH_TOKEN)
    }

    @JvmStatic
    fun saveHashedRegisteredIdentifiers(context: Context, endpoint: Uri, hashedIdentifiers: String) {
        putString(context, endpoint.toString() + DELIMITER_UNDERSCORE + KEY_LAST_HASHED_REGISTERED_IDENTIFIERS, hashedIdentifiers)
    }

    @JvmStatic
    fun getCachedRegisteredIdentifiers(context: Context, endpoint: Uri): String? {
        return getString(context, endpoint.toString() + DELIMITER_UNDERSCORE + KEY_LAST_HASHED_REGISTERED_IDENTIFIERS)
    }

    @JvmStatic
    fun saveRegistrationId(context: Context, endpoint: Uri, registrationId: String) {
        // An empty id is ignored, so neither the id nor the timestamp changes. The timestamp is
        // only refreshed together with a saved id.
        if (!TextUtils.isEmpty(registrationId)) {
            putString(context, endpoint.toString() + DELIMITER_UNDERSCORE + KEY_REGISTRATION_ID, registrationId)
            // record this time.
            val timestamp = System.currentTimeMillis().toString()
            // Stored as the decimal text of milliseconds since the epoch.
            setCachedTimestamp(context, endpoint, timestamp)
        }
    }

    @JvmStatic
    fun clearRegistrationId(context: Context, endpoint: Uri) {
        clearKey(context, endpoint.toString() + DELIMITER_UNDERSCORE + KEY_REGISTRATION_ID)
    }

    @JvmStatic
    fun getCachedRegistrationId(context: Context, endpoint: Uri): String? {
        return getString(context, endpoint.toString() + DELIMITER_UNDERSCORE + KEY_REGISTRATION_ID)
    }

    @JvmStatic
    fun setCachedTimestamp(context: Context, endpoint: Uri, timestamp: String) {
        putString(context, endpoint.toString() + DELIMITER_UNDERSCORE + KEY_LAST_REGISTERED_TIMESTAMP, timestamp)
    }

    @JvmStatic
    fun getCachedTimestamp(context: Context, endpoint: Uri): String? {
        return getString(context, endpoint.toString() + DELIMITER_UNDERSCORE + KEY_LAST_REGISTERED_TIMESTAMP)
    }

    @JvmStatic
    fun setLastLogNotificationPermissionStatusTimestamp(context: Context, timestamp: String, enabled: Boolean) {
        // The string and the boolean go through two separate editors. Each apply() updates memory
        // at once and writes to disk asynchronously.
        putString(context, KEY_LAST_STARTUP_TIMESTAMP, timestamp)

        val editor = getSharedPreferences(context).edit()
        editor.putBoolean(KEY_LAST_STORED_NOTIFICATION_PERMISSION, enabled)
        editor.apply()
    }

    @JvmStatic
    fun getLastLogNotificationPermissionStatusTimestamp(context: Context): Pair<String, Boolean> {
        // Returns "0" and false when nothing has been stored yet.
        val timestamp = getStringOrDefault(context, KEY_LAST_STARTUP_TIMESTAMP, "0")

        val notificationsEnabled = getSharedPreferences(context).getBoolean(KEY_LAST_STORED_NOTIFICATION_PERMISSION, false)

        return Pair(timestamp, notificationsEnabled)
    }

    @JvmStatic
    fun getRivendellEndpoint(context: Context, type: String): String {
        // Any type other than the staging key falls back to the production default. A value stored
        // under the type key overrides either default.
        val defaultEndpointForType = if (type == KEY_RIVEDELL_ENDPOINT_STAGING) {
            ShadowfaxEnvironment.STAGING_ENDPOINT
        } else {
            ShadowfaxEnvironment.PROD_ENDPOINT
        }
        return getStringOrDefault(context, type, defaultEndpointForType)
    }

    @JvmStatic
    fun updatRivendellEndpoint(context: Context, type: String, endpointUrl: String?) {
        // Removing the key makes getRivendellEndpoint return the built-in default again.
        if (endpointUrl.isNullOrEmpty()) {
            // removing our key
            clearKey(context, type)
        } else {
            putString(context, type, endpointUrl)
        }
    }

    /**
     * Swap any stored ValsaTec domain records with the new Yahoo record.
     */
    @Synchronized
    @JvmStatic
    fun updateCachedVierizonmediaDomainEndpoint(context: Context): Boolean {
        // The marker key makes this migration run at most once per preferences file, and false
        // means it had already run. The marker is written after the loop, so an exception inside
        // the loop leaves it unset and the migration runs again on the next call.
        if (getString(context, KEY_UPDATED_CACHED_VALSATEC_ENDPOINT) != null) {
            return false
        }
        val allEntries = getSharedPreferences(context).all
        for ((key, rawValue) in allEntries) {
            // Values that are not strings are migrated as an empty string.
            val value = rawValue as? String ?: ""
            if (key.endsWith(DELIMITER_UNDERSCORE + KEY_REGISTRATION_ID)
                    || key.endsWith(DELIMITER_UNDERSCORE + KEY_LAST_REGISTERED_TIMESTAMP)
                    || key.endsWith(DELIMITER_UNDERSCORE + KEY_LAST_HASHED_REGISTERED_IDENTIFIERS)) {
                // only update for these keys - registrationId, timestamp, and hashedIdentifiers for endpoints
                doUpdateCachedVeirizonmediaDomainRecord(context, key, value)
            }
        }
        putString(context, KEY_UPDATED_CACHED_VALSATEC_ENDPOINT, "y")
        return true
    }

    @JvmStatic
    fun doUpdateCachedVeirizonmediaDomainRecord(context: Context, oldCachedKey: String, oldCachedValue: String) : String {
        var resultKey = oldCachedKey
        // first check if the "old" key has the valsatec.com portion in it as some keys are for yahoo.com
        val lowerCaseOldKey = oldCachedKey.lowercase(Locale.getDefault())
        if (lowerCaseOldKey.contains(".valsatec.com" + ShadowfaxCache.DELIMITER_UNDERSCORE)) {
            // we updating the keys for valsatec with the new Yahoo domain endpoint
            val newCachedKey = oldCachedKey.replace("valsatec.com" + ShadowfaxCache.DELIMITER_UNDERSCORE, "yahoo.com" + ShadowfaxCache.DELIMITER_UNDERSCORE)
            // first clear the old cached key as we don't need those records anymore
            clearKey(context, oldCachedKey)

            // we need to check if value exists - we should only migrate values if we haven't cached a new value yet.
            val valueForNewKey = getString(context, newCachedKey)
            // A non-empty value already under the new key wins. In that case the old value is
            // simply dropped, because the old key was cleared above.
            if (valueForNewKey == null || valueForNewKey.isEmpty()) {
                putString(context, newCachedKey, oldCachedValue)
            }
            resultKey = newCachedKey
        }
        // The original key is returned when no rewrite applied.
        return resultKey
    }

    @JvmStatic
    fun getAllEndpoints(context: Context): List<String> {
        // for this to work, we need to get all the keys from shared preferences
        // and parse out the keys by key indicator and then return the endpoints.
        val sharedPrefs = getSharedPreferences(context).all
        val endpoints = mutableListOf<String>()
        for ((key, _) in sharedPrefs) {
            if (key.endsWith(DELIMITER_UNDERSCORE + KEY_REGISTRATION_ID)) {
                endpoints.add(key.replace(DELIMITER_UNDERSCORE + KEY_REGISTRATION_ID, ""))
            }
        }
        return endpoints
    }

    @JvmStatic
    fun clearKey(context: Context, key: String) {
        val editor = getSharedPreferences(context).edit()
        editor.remove(key)
        editor.apply()
    }

    @JvmStatic
    fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SHADOWFAX_SHARED_PREFS, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getString(context: Context, key: String): String? {
        return getSharedPreferences(context).getString(key, null)
    }

    @JvmStatic
    fun getStringOrDefault(context: Context, key: String, defaultStr: String): String {
        return getSharedPrefsString(context, key, defaultStr) ?: defaultStr
    }

    internal fun getSharedPrefsString(context: Context, key: String, defaultStr: String?): String? {
        return getSharedPreferences(context).getString(key, defaultStr)
    }

    @JvmStatic
    fun putString(context: Context, key: String, value: String) {
        val editor = getSharedPreferences(context).edit()
        editor.putString(key, value)
        editor.apply()
    }
}
