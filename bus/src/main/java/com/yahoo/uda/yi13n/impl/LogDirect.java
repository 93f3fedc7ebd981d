/*
 * Sends single tracking events straight to a geo host as HTTPS GET requests, outside any batching.
 * The entry points queue work with runAsync, and doLogDirectEvent then applies the sampling and
 * reachability checks. It builds the query from batch, page and freshness params, adds B-cookie
 * data and Y/T cookie flags, and hands the URL to startTransfer for up to three attempts. When the
 * network is down or every attempt fails, non-internal events are logged again through the
 * dispatcher's normal logEvent path. Until forceRefresh has run, init has not loaded the geo host,
 * user agent or sampling value that sends rely on.
 */
package com.yahoo.uda.yi13n.impl;

import tracking.LogParams;
import tracking.YI13NDispatcher;

import android.content.Context;
import android.net.Uri;

import com.yahoo.actorkit.Actor;
import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.AppData;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.DeviceData;
import com.yahoo.uda.yi13n.internal.ReachabilityData;
import com.yahoo.uda.yi13n.internal.Utils;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import bcookie.CookieProvider;
import bcookie.BCookieProviderFactory;
import bcookie.CookieData;

import org.json.JSONObject;

public class LogDirect extends Actor implements CookieProvider.BCookieListener {
    /**
     * Total send attempts per event passed to startTransfer; after three non-200 results the event
     * goes to the fallback path.
     */
    private static final int        NUM_OF_RETRIES  = 3;
    public static final String      TAG             = "LogDirect";

    private AppDataProvider         mAppDataProvider;
    private long                    mAppSpaceId;
    private CookieProvider         mBCookieProvider;
    private Properties              mConfig;
    private Context                 mContext;
    /**
     * Cached B-cookie data, set by onCookieChanged or fetched lazily from the provider by the
     * first send that finds it null.
     */
    private CookieData              mCookieData;
    private DeviceDataProvider      mDeviceDataProvider;
    private String                  mGeoHost;
    /**
     * Global sequence number sent as _gsqno. It starts at 1 and advances only for events that pass
     * sampling and reachability and reach URL building, so dropped or offline events do not use up
     * a number.
     */
    private long                    mSequenceNo;
    /**
     * Source space id for events from logInternal and logInternalEvent; the app's own space id
     * then travels as _appsid.
     */
    private final long              SPACE_ID_LOGINTERNAL = 1197767039;
    private ReachabilityDataProvider
                                    mReachabilityDataProvider;

    private Map<String,String>      mCookies;
    private VNodeDataProvider       mVNodeDataProvider;
    /**
     * Guards init so that the user agent, geo host and sampling value load once; later
     * forceRefresh calls only invoke the callback.
     */
    private boolean                 mInitialized = false;
    /**
     * Sampling value from the VNode provider; an event is sent only when this is below the event's
     * samplingPercentage. It stays 0 until init runs, so before then only percentages of 0 or less
     * are dropped.
     */
    private int                     mSamplingValue = 0;

    private String                  mUserAgent;


    public LogDirect(final EmbraceBridge eb, final ReachabilityDataProvider reachabilityDataProvider, final CookieProvider bcookieProvider,
                     final AppDataProvider appDataProvider, final DeviceDataProvider deviceDataProvider, final VNodeDataProvider vnodeDataProvider,
                     final Properties config, final Context context) {
        super(TAG, eb);

        mSequenceNo = 1;
        mCookies = new HashMap<>();

        // Field assignment is queued on the actor rather than done inline. The config must hold a
        // numeric appspid, since Long.parseLong throws NumberFormatException on a missing or
        // non-numeric value.
        runAsync(new Runnable() {
            @Override
            public void run() {
                mReachabilityDataProvider = reachabilityDataProvider;
                mBCookieProvider = bcookieProvider;
                mAppDataProvider = appDataProvider;
                mDeviceDataProvider = deviceDataProvider;
                mVNodeDataProvider = vnodeDataProvider;
                mConfig = config;
                mContext = context;
                mAppSpaceId = Long.parseLong(mConfig.getProperty("appspid"));
            }
        });
    }

    /**
     * Runs init on the actor, then reports status 0 to the optional callback whether or not init
     * loaded anything new.
     */
    protected void forceRefresh(final Callback.ForceRefreshCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                init();
                if(callback != null) {
                    callback.onCompleted(0);
                }
            }
        });
    }

    /**
     * Sends an ordinary event to the app's space id at the given host; the overload below passes
     * null so the geo host is used.
     */
    protected void logDirectEvent(final String eventName, final LogParams pageParams, final JSONObject batchParams,
                                  final int samplingPercentage, final int timeStamp, final int timeStamp_ms,
                                  final String host) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                doLogDirectEvent(0, mAppSpaceId, eventName, pageParams, batchParams, timeStamp, timeStamp_ms, samplingPercentage, host, false);
            }
        });
    }

    protected void logDirectEvent(final String eventName, final LogParams pageParams, final JSONObject batchParams,
                                  final int samplingPercentage, final int timeStamp, final int timeStamp_ms) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                doLogDirectEvent(0, mAppSpaceId, eventName, pageParams, batchParams, timeStamp, timeStamp_ms, samplingPercentage, null, false);
            }
        });
    }

    /**
     * Logs an internal event named YI13NException. A non-empty errorReason is added to pageParams
     * as _err_rs, so pageParams must be non-null in that case, and the caller's object is changed.
     */
    protected void logInternal(final String errorReason, final LogParams pageParams, final JSONObject batchParams,
                               final int samplingPercentage, final int timeStamp, final int timeStamp_ms) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if(!Utils.isEmpty(errorReason)) {
                    pageParams.addPair("_err_rs", errorReason);
                }
                doLogDirectEvent(SPACE_ID_LOGINTERNAL, mAppSpaceId, "YI13NException", pageParams, batchParams, timeStamp, timeStamp_ms, samplingPercentage, null, true);
            }
        });
    }

    /**
     * Same internal routing as logInternal, but with the caller's event name and no error reason.
     */
    protected void logInternalEvent(final String eventName, final LogParams pageParams, final JSONObject batchParams,
                                    final int samplingPercentage, final int timeStamp, final int timeStamp_ms) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                doLogDirectEvent(SPACE_ID_LOGINTERNAL, mAppSpaceId, eventName, pageParams, batchParams, timeStamp, timeStamp_ms, samplingPercentage, null, true);
            }
        });
    }

    /**
     * A srcSpaceId of 0 marks an ordinary event sent to destinationSpaceId; a non-zero value sends
     * to that source id with destinationSpaceId as _appsid. batchParams must be non-null because
     * its keys are always iterated.
     */
    private void doLogDirectEvent(final long srcSpaceId, final long destinationSpaceId, final String eventName,
                                  final LogParams pageParams, final JSONObject batchParams,
                                  final int timeStamp, final int timeStamp_ms,
                                  final int samplingPercentage, final String hostName, final boolean isInternal) {
        // Example: a sampling value of 37 with samplingPercentage 50 is sent, but with 30 it is
        // dropped; a percentage of 100 passes any value below 100.
        if(mSamplingValue >= samplingPercentage) {
            Logger.d(TAG, "Not sampled! Event will not be sent!");
            return;
        }

        // Offline events skip the HTTP attempts and go straight to the fallback, which ignores
        // internal events.
        if(!((ReachabilityData)mReachabilityDataProvider.getData()).mIsNetworkReachable) {
            fallbackLogEvent(srcSpaceId, destinationSpaceId, eventName, pageParams, timeStamp, samplingPercentage, hostName, isInternal);
            return;
        }

        // construct URL
        Uri.Builder uriBuilder = new Uri.Builder();
        // An explicit host wins; otherwise the geo host chosen by init becomes the authority.
        if (!Utils.isEmpty(hostName)) {
            uriBuilder.scheme("https").encodedAuthority(hostName).appendPath("p");
        } else {
            uriBuilder.scheme("https").encodedAuthority(mGeoHost).appendPath("p");
        }
        if(srcSpaceId == 0) { // event
            uriBuilder.appendQueryParameter("s", Long.toString(destinationSpaceId));
        } else {
            uriBuilder.appendQueryParameter("s", Long.toString(srcSpaceId));
            uriBuilder.appendQueryParameter("_appsid", Long.toString(destinationSpaceId));
        }
        // The same seconds timestamp is sent as both t and _ts, with milliseconds in _ms.
        uriBuilder.appendQueryParameter("t", Integer.toString(timeStamp));
        uriBuilder.appendQueryParameter("_ts", Integer.toString(timeStamp));
        uriBuilder.appendQueryParameter("_ms", Integer.toString(timeStamp_ms));

        Iterator keyIterator;
        String key, value;


        // add batch params
        keyIterator = batchParams.keys();
        while(keyIterator.hasNext()) {
            key = (String)keyIterator.next();
            // The key outcm is reserved and is emitted only as a copy of the page-param _E below,
            // so a caller-supplied batch value is dropped.
            if(key != null && key.equals("outcm")) {
                Logger.e(TAG, "YI13N ERROR: Invalid page parameter key: outcm. User should never use the key outcm");
                continue;
            }
            value = batchParams.optString(key);
            // Pairs that fail the ULT key or value checks are silently left out, here and for page
            // params.
            if (Utils.isValidULTKey(key) && Utils.isValidULTValue(value)) {
                uriBuilder.appendQueryParameter(key, value);
            }
        }

        // add page params
        if(pageParams != null) {
            JSONObject pageParamsJson = pageParams.toJSONObject();
            keyIterator = pageParamsJson.keys();
            while (keyIterator.hasNext()) {
                key = (String) keyIterator.next();
                value = pageParamsJson.optString(key);
                if (Utils.isValidULTKey(key) && Utils.isValidULTValue(value)) {
                    // A page-level _E value is also sent as outcm, just ahead of _E itself.
                    if("_E".equals(key)) {
                        uriBuilder.appendQueryParameter("outcm", value);
                    }
                    uriBuilder.appendQueryParameter(key, value);
                }
            }
        }

        if(mCookieData == null) {
            mCookieData = mBCookieProvider.getCookieData();
        }

        // add B cookie transfer params
        LogParams freshnessLogParams = new LogParams();
        Utils.addToPageParams(freshnessLogParams, Utils.createTransferParams(mCookieData, -1));

        // add other page params
        Utils.addToPageParams(freshnessLogParams, (ReachabilityData)mReachabilityDataProvider.getData(), (DeviceData)mDeviceDataProvider.getData(),
                (AppData)mAppDataProvider.getData(), mConfig, -1);


        freshnessLogParams.addPair("_gsqno", mSequenceNo);
        mSequenceNo++;
        // A non-empty eventName is added as _E here as well, after any page-level _E.
        if(!Utils.isEmpty(eventName)) {
            freshnessLogParams.addPair("_E", eventName);
        }

        freshnessLogParams.finish();
        JSONObject freshnessParamsJson = freshnessLogParams.toJSONObject();
        keyIterator = freshnessParamsJson.keys();
        while (keyIterator.hasNext()){
            key = (String)keyIterator.next();
            value = freshnessParamsJson.optString(key);
            uriBuilder.appendQueryParameter(key, value);
        }

        Logger.d(TAG, "URL Preparation done for logDirect");

        CookieStore cookieStore = mCookieData.cookieStore;

        // Presence of Y and T cookies, matched case-insensitively, is encoded below into X-YT as 0
        // for neither, 1 for Y only, 2 for T only and 3 for both.
        boolean hasYCookie = false;
        boolean hasTCookie = false;
        List<HttpCookie> cookieList = cookieStore.getCookies();
        for (HttpCookie cookie : cookieList) {
            if(cookie.getName().equalsIgnoreCase("Y")) {
                hasYCookie = true;
            }
            if(cookie.getName().equalsIgnoreCase("T")) {
                hasTCookie = true;
            }
        }

        String ytCookieString = "0";
        if(hasYCookie && !hasTCookie) {
            ytCookieString = "1";
        } else if (!hasYCookie && hasTCookie) {
            ytCookieString = "2";
        } else if (hasYCookie && hasTCookie) {
            ytCookieString = "3";
        }
        // The cookie header is built against the finished URI so the store can pick the cookies
        // that match the chosen host.
        String cookieString = BCookieProviderFactory.buildCookieHeader(cookieStore, Uri.parse(uriBuilder.build().toString()));
        String x_ydi = mCookieData.ydi;

        Logger.d(TAG, "Cookies Preparation done for logDirect");

        String urlString = uriBuilder.build().toString();
        Logger.d(TAG, "LogDirect URL : " + urlString);

        // Any result other than 200, including the 0 that startTransfer returns when all attempts
        // fail, sends the event to the fallback.
        int code = startTransfer(urlString, cookieString, x_ydi, ytCookieString, NUM_OF_RETRIES);
        if (code != HttpsURLConnection.HTTP_OK) {
            fallbackLogEvent(srcSpaceId, destinationSpaceId, eventName, pageParams, timeStamp, samplingPercentage, hostName, isInternal);
        }
    }

    /**
     * Logs a failed or offline event again through the dispatcher, keeping the same space-id
     * routing: ordinary events go to the destination id, others to the source id with the
     * destination as _appsid. It adds _err_rs, _fallback=1 and any explicit host, then the
     * caller's page params; dispatcher exceptions are logged and swallowed.
     */
    private void fallbackLogEvent(final long srcSpaceId, final long destinationSpaceId, final String eventName
            , final LogParams pageParams, final int timeStamp, final int samplingPercentage, final String hostName, final boolean isInternal) {
        // Internal events are dropped here rather than logged again through the dispatcher.
        if(isInternal) {
            return;
        }

        LogParams fallbackLogParams = new LogParams();
        if (!Utils.isEmpty(hostName)) {
            fallbackLogParams.addPair("logDirectHostName", hostName);
        }
        long spaceId = srcSpaceId;
        if(srcSpaceId == 0) { // event
            spaceId = destinationSpaceId;
        } else {
            fallbackLogParams.addPair("_appsid", new Long(destinationSpaceId));
        }

        fallbackLogParams.addPair("_err_rs", "LogDirect network unreachable");
        fallbackLogParams.addPair("_fallback", 1);

        Utils.addToPageParams(fallbackLogParams, pageParams);

        Logger.d(TAG, "LogDirect fails due to network reason. Fallback to use normal logEvent");
        try {
            YI13NDispatcher.getInstance().logEvent(spaceId, eventName, fallbackLogParams);
        } catch (Exception e) {
            Logger.e(TAG, "Fallback log event failed");
        }
    }

    @Override
    public void onCookieChanged(final CookieProvider provider, final CookieData cookieData) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (cookieData != null) {
                    mCookieData = cookieData;
                }
            }
        });
    }

    /**
     * Loads the user agent, geo host and sampling value once; forceRefresh is the only caller.
     */
    private void init() {
        if(mInitialized) {
            return;
        }

        setUserAgent();
        setGeoHost();
        mSamplingValue = mVNodeDataProvider.getSamplingValue();
        Logger.d(TAG, "SamplingValue has been set to " + mSamplingValue);
        mInitialized = true;
    }

    private void setGeoHost() {
        // A non-empty __overridable_geo_server config value replaces the built-in default geo
        // host.
        String geo_server = mConfig.getProperty("__overridable_geo_server");
        if(Utils.isEmpty(geo_server)) {
            mGeoHost = "tracker.example";
        } else {
            mGeoHost = geo_server;
        }
    }

    private void setUserAgent() {
        mUserAgent = Utils.getUserAgent(mConfig, mContext);
    }


    /**
     * Sends the GET up to the given number of times, recursing with attempts-1 after each non-200
     * result. An input of 3 means at most three requests, and reaching 0 returns 0. An exception
     * leaves responseCode at 0, so it also counts as a failed attempt.
     */
    private int startTransfer(final String urlString, final String cookieString, final String x_ydi, final String ytCookieString, final int attempts) {
        if(attempts == 0) {
            return 0;
        }
        Logger.d(TAG, "Try " + attempts + " times to send data to geo");
        HttpsURLConnection urlConnection = null;
        Scanner scanner = null;
        String responseString = "";
        int responseCode = 0;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("User-Agent", mUserAgent);
            urlConnection.setRequestProperty("X-GUC", "1");
            urlConnection.setRequestProperty("X-YT", ytCookieString);
            // X-YDI and Cookie are set only when non-empty, while X-GUC and X-YT are always sent.
            if(!Utils.isEmpty(x_ydi)) {
                urlConnection.setRequestProperty("X-YDI", x_ydi);
                Logger.d(TAG, "X_YDI is set to "+x_ydi);
            }
            if(!Utils.isEmpty(cookieString)) {
                urlConnection.setRequestProperty("Cookie", cookieString);
            }
            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            // The body comes from the input stream on 200 and from the error stream otherwise, and
            // is used only for the debug log below.
            if(responseCode == HttpsURLConnection.HTTP_OK) {
                scanner = new Scanner(urlConnection.getInputStream());
            } else {
                scanner = new Scanner(urlConnection.getErrorStream());
            }
            while (scanner.hasNextLine()){
                sb.append(scanner.nextLine());
            }
            responseString = sb.toString();
        } catch (Exception e) {
            Logger.e(TAG, "Error happened when uploading to GEO", e);
        } finally {
            // The connection and scanner are released after every attempt, failed ones included,
            // before any retry starts.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            if(scanner != null) {
                scanner.close();
            }
        }
        Logger.d(TAG, "Status code : " + responseCode + " Response : " + responseString);

        if(responseCode != HttpsURLConnection.HTTP_OK) {
            return startTransfer(urlString, cookieString, x_ydi, ytCookieString, attempts-1);
        } else {
            return HttpsURLConnection.HTTP_OK;
        }
    }
}
