/*
 * Static helpers that fill event and batch parameters and read device and network facts. The
 * addToPageParams overloads copy into a LogParams: the JSON and LogParams forms copy every pair,
 * while the snapshot form adds fixed short keys from AppData, DeviceData, ReachabilityData, the
 * config's appspid and a sequence number. createTransferParams builds a batch's JSON from cookie
 * ids and a batch number. The network getters fetch the system service on each call and fall back
 * to "" or "none" when it or the active network is missing.
 */
package com.yahoo.uda.yi13n.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.net.HttpCookie;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import bcookie.CookieData;
import tracking.LogParams;

/** The analytics SDK's helpers: page params, transfer params, cookies, network facts, checks. */
public final class Utils {
    private Utils() {}

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static void addToPageParams(LogParams target, JSONObject params) {
        if (params == null) {
            return;
        }
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The value goes in as stored, nested JSON included; a null params object adds nothing
            // at all.
            target.addPair(key, params.opt(key));
        }
    }

    public static void addToPageParams(LogParams target, LogParams params) {
        if (params != null) {
            // Goes through the JSON form, so both overloads copy pairs in the same way.
            addToPageParams(target, params.toJSONObject());
        }
    }

    /** The app, device and network facts every event carries, and its sequence number (-1: none). */
    public static void addToPageParams(LogParams target, ReachabilityData reachability, DeviceData device, AppData app,
                                       Properties config, long sequenceNo) {
        // Each group is skipped whole when its snapshot is null, so missing data leaves keys out
        // rather than adding empty values.
        if (app != null) {
            target.addPair("_pkgn", app.mPackageName).addPair("_appv", app.mAppVersion);
        }
        if (device != null) {
            // Maker "Acme" and model "X1" on a 1080 by 2400 screen give "Acme X1" and "1080x2400".
            target.addPair("_dm", device.mManufacturer + " " + device.mModel).addPair("_osv", device.mOsVersion)
                    .addPair("_res", device.mScreenWidth + "x" + device.mScreenHeight).addPair("_lang", device.mLanguage);
        }
        if (reachability != null) {
            target.addPair("_carr", reachability.mCarrier).addPair("_conn", reachability.mConnectionType)
                    .addPair("_nt", reachability.mNetworkType);
        }
        // The space id is added only when the config holds an appspid property; an empty string
        // still counts as present.
        if (config != null && config.getProperty("appspid") != null) {
            target.addPair("_spid", config.getProperty("appspid"));
        }
        // Zero is a valid sequence number; any negative value, such as -1, leaves the key out.
        if (sequenceNo >= 0) {
            target.addPair("_sqno", sequenceNo);
        }
    }

    /** A batch's transfer params: the device's ids and the batch number (-1: none). */
    public static JSONObject createTransferParams(CookieData cookieData, long batchNumber) {
        JSONObject params = new JSONObject();
        // A JSONException ends the filling early and the object built so far is returned, never
        // null.
        try {
            if (cookieData != null) {
                // putOpt skips a null value, so a cookie without one of these ids just lacks that
                // key.
                params.putOpt("_di", cookieData.deviceId);
                params.putOpt("_b", cookieData.bCookie);
                params.putOpt("_aid", cookieData.androidId);
            }
            if (batchNumber >= 0) {
                params.put("_bn", batchNumber);
            }
        } catch (org.json.JSONException ignored) {
        }
        return params;
    }

    public static HttpCookie generateHTTPCookieObject(String name, String value, String domain, String path) {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        // Version 0 selects the original Netscape cookie format rather than RFC 2965.
        cookie.setVersion(0);
        return cookie;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getUserAgent(Properties config, Context context) {
        // With no appspid the id reads "0": package p on Android 14 with model M gives "YI13N/0 p
        // (Android 14; M)".
        return "YI13N/" + config.getProperty("appspid", "0") + " " + context.getPackageName()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network, so callers see "none"
        // or false.
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephony = telephony(context);
        // Empty rather than null when there is no telephony service; the operator name itself may
        // also be empty.
        return telephony == null ? "" : telephony.getNetworkOperatorName();
    }

    public static String getCountryCode() {
        // Taken from the default Locale, so it follows the user's region setting rather than the
        // SIM or network, and may be empty.
        return Locale.getDefault().getCountry();
    }

    public static String getMCCMNC(Context context) {
        TelephonyManager telephony = telephony(context);
        return telephony == null ? "" : telephony.getNetworkOperator();
    }

    public static String getNetworkType(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network == null ? "none" : network.getSubtypeName();
    }

    public static String getConnectionType(Context context) {
        NetworkInfo network = activeNetwork(context);
        // Lower-casing with Locale.US keeps a Turkish default locale from producing a dotless i;
        // "WIFI" becomes "wifi".
        return network == null || network.getTypeName() == null ? "none" : network.getTypeName().toLowerCase(Locale.US);
    }

    public static boolean isNetworkReachable(Context context) {
        NetworkInfo network = activeNetwork(context);
        // An active network that is still connecting counts as unreachable.
        return network != null && network.isConnected();
    }

    public static boolean isWifiReachable(Context context) {
        NetworkInfo network = activeNetwork(context);
        // A connected mobile network gives false; both a connection and the Wi-Fi type are needed.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Keys the tracking host takes: 1 to 8 letters, digits or "_". */
    public static boolean isValidULTKey(String key) {
        // matches() tests the whole string: "bn_1" passes, while "pagename1" (9 characters), ""
        // and "a-b" fail.
        return key != null && key.matches("[A-Za-z0-9_]{1,8}");
    }

    /** Values the tracking host takes: at most 300 characters, no control characters. */
    public static boolean isValidULTValue(String value) {
        // (?s) lets the dot cross line breaks, so a newline anywhere is caught; 300 characters
        // pass, 301 fail, and one tab rejects the value.
        return value != null && value.length() <= 300 && !value.matches("(?s).*\\p{Cntrl}.*");
    }
}
