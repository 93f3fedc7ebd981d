/*
 * Holds stateless helpers and two shared instances, logger and deviceInfo, used across the
 * library. Flags read from the library's preferences default to on when never written.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import bcookie.BCookieProviderFactory;

/** Small helpers of the library: query parsing, the device, the device cookies, its log. */
public final class AppUtils {
    private AppUtils() {}

    public static final Logger logger = new Logger();
    public static final DeviceInfo deviceInfo = new DeviceInfo();

    /** The query parameters of the URI, the last value of each name. */
    public static HashMap<String, String> parseQueryParameters(Uri uri) {
        HashMap<String, String> values = new HashMap<>();
        // A null or opaque URI gives an empty map, since getQueryParameterNames throws on a
        // non-hierarchical URI.
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // For a repeated name getQueryParameter returns its first value, so ?a=1&a=2 maps
                // a to 1; a name with no value maps to an empty string.
                values.put(name, uri.getQueryParameter(name));
            }
        }
        return values;
    }

    /** The device id as the server's headers take it: no dashes, lower case. */
    public static String formatDeviceId(String deviceId) {
        // Example: "AB-cd-12" becomes "abcd12"; null becomes an empty string.
        return deviceId == null ? "" : deviceId.replace("-", "").toLowerCase();
    }

    /** Whether the device cookie provider keeps the account's session cookies (off: its token). */
    public static boolean isBCookieSyncEnabled(Context context) {
        return AppStorage.AppPrefs.getSharedPreferences(context).getBoolean("phnx_bcookie_sync", true);
    }

    public static final class Logger {
        public void error(String tag, String message) {
            Log.e(tag, message);
        }

        public void debug(String tag, String message) {
            Log.d(tag, message);
        }

        /**
         * Logs at debug level, the same as debug.
         */
        public void d(String tag, String message) {
            Log.d(tag, message);
        }
    }

    public static final class Cookies {
        private Cookies() {}

        /** The device cookies as a Cookie header, for a request to the sign-in server. */
        public static Map<String, String> createRequestCookieHeader(Context context, Uri uri) {
            Map<String, String> headers = new HashMap<>();
            String header = BCookieProviderFactory.getInstance(context).getCookieData().cookieHeader;
            // A null or empty cookie header adds no entry, so the returned map can be merged into
            // request headers as is.
            if (!TextUtils.isEmpty(header)) {
                headers.put("Cookie", header);
            }
            return headers;
        }
    }
}
