/*
 * Keeps the Android WebView cookie store supplied with a WV identity cookie, a WVS signal cookie
 * and the cookies carried by the latest CookieData, and tells registered observers when that data
 * changes. Cookie updates arrive through onCookieChanged and app details through setAppInfo; both
 * use the actor's runAsync, build the WV string from the cached CookieData plus the static app
 * info, attach cookies to the WebView and record the string in mWvStorage keyed by its device
 * identifiers. Observer notifications, getCookieData and trackWebView run on a deferred queue that
 * is marked paused and is resumed only after mWvStorage holds a value.
 */
package com.yahoo.uda.yi13n.impl;

import X9.CookieDataHolder;
import X9.YI13NApi;

import android.webkit.CookieManager;

import androidx.annotation.Nullable;

import com.yahoo.actorkit.Actor;
import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Utils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import bcookie.CookieConfig;
import bcookie.CookieData;
import bcookie.CookieProvider;

public class I13NJSBridge extends Actor implements CookieProvider.BCookieListener {

    public static final String    NAME = "I13NJS";

    /**
     * Written as the fourth colon-separated field of every WV cookie string.
     */
    private static final String   OPERATING_SYSTEM = "A"; //for Android Platform
    public static final String    TAG = "I13NJSBridge";
    /**
     * Written as the first field of every WV cookie string.
     */
    public static final int       WV_COOKIE_VERSION = 1;
    /**
     * Static app info, shared by all instances and set through setAppInfo; while sBundleID is
     * empty, onCookieChanged does not attach cookies.
     */
    private static String         sAppVersion = "";
    private static String         sBundleID = "";
    private static long           sAppSpaceId;

    /**
     * Stays null if CookieManager.getInstance throws; attachCookies and isWVSCookieSet then do
     * nothing, and trackWebView reports -1.
     */
    private CookieManager        mWebkitCookieManager;

    private CookieProvider        mBCookieProvider;

    /**
     * True until resumeDeferredQueue first resumes the queue, so resume() is called at most once.
     */
    protected boolean             mIsDeferredQueuePaused;
    protected Actor.DeferredQueue mDeferredQueue;
    /**
     * Latest non-null CookieData from the provider; a null notification keeps the previous value.
     */
    protected CookieData          mCachedCookieData = null;
    /**
     * Null until the first attach; onCookieChanged and setAppInfo attach only while it is null,
     * and trackWebView compares new data against it.
     */
    protected CookieData          mPreviousAttachedCookieData = null;

    protected List<YI13NApi.CookieChangeObserver>      mCookieChangeObservers;

    /**
     * Maps the identifiers a WV string was built from to that string; cookieDataDidChange and
     * trackWebView clear it before storing, leaving one entry for getCookieData to read.
     */
    protected HashMap<Identifiers,String>              mWvStorage;

    protected I13NJSBridge(EmbraceBridge bridge, String name, CookieProvider cookieProvider) {
        super(name, bridge);

        // A failure here only logs, leaving mWebkitCookieManager null instead of failing
        // construction.
        try {
            mWebkitCookieManager = CookieManager.getInstance();
        } catch (Exception e) {
            Logger.d(TAG, "Failed to get an instance of CookieManager");
        }

        mCookieChangeObservers = new ArrayList<>();

        mBCookieProvider = cookieProvider;

        // The paused flag is set together with creating the queue; resumeDeferredQueue resumes it
        // once a WV value is stored.
        mDeferredQueue = createDeferredQueue("Deferred queue for I13NJS Bridge actor created");
        mIsDeferredQueuePaused = true;

        mWvStorage = new HashMap<>();
    }

    static void setAppSpaceId(long appSpaceId) {
        sAppSpaceId = appSpaceId;
    }

    static String getBundleID() {
        return sBundleID;
    }

    static void setBundleID(String bundleID) {
        sBundleID = bundleID;
    }

    static void setAppVersion(String appVersion) {
        sAppVersion = appVersion;
    }

    private String getUrlFromDomain(String domain, boolean secure) {
        String res = "";

        if (secure) {
            res += "https://";
        } else {
            res += "http://";
        }

        res += domain;

        return res;
    }

    static void attachCookiesTo(I13NJSBridge bridge, CookieData currentCookieData, String wvCookieValue){
        bridge.attachCookies(currentCookieData, wvCookieValue);
    }

    /*
     * Attach WV cookie, WVS cookie & actual cookie values to system Webkit CookieStore
     */
    private void attachCookies(CookieData currentCookieData, String wvCookieValue) {
        // With no CookieManager nothing is attached, though callers still store the WV string in
        // mWvStorage.
        if(mWebkitCookieManager == null) {
            return;
        }

        //Re-set the existing B cookie with a very short expiry so that it is
        //available to the WebView but is not kept around
        if(currentCookieData.cookieSource == 7) {
            String cookieString = mWebkitCookieManager.getCookie(getUrlFromDomain(".portal.example", true));
            // parseBCookieValue returns "" when the WebView holds no B entry, and then nothing is
            // rewritten.
            String BCookieValue = parseBCookieValue(cookieString);
            if(!Utils.isEmpty(BCookieValue)) {
                String BCookieString = "B=" + BCookieValue + "; Domain=.portal.example; Secure; Max-Age=3";
                mWebkitCookieManager.setCookie(getUrlFromDomain(".portal.example", true), BCookieString);
            }
        }

        /** attach WV cookie */
        // Set the timeout for this cookie to one year from current time
        long cookieTimeStamp = System.currentTimeMillis();

        // 31556952 seconds is 365.2425 days.
        cookieTimeStamp = cookieTimeStamp + TimeUnit.SECONDS.toMillis(31556952);

        // Secure and HttpOnly, so page scripts cannot read the WV value.
        final String WV_COOKIE_STR = "WV=" + wvCookieValue + "; Secure; HttpOnly; Expires=" + new Date(cookieTimeStamp);

        mWebkitCookieManager.setCookie(getUrlFromDomain(".portal.example", true), WV_COOKIE_STR);

        /** attach WVS retargeting cookie */
        final String WVS_COOKIE_STR = "WVS=WVSignal";

        // Set over plain http with no Expires or Max-Age, so it is a session cookie.
        mWebkitCookieManager.setCookie(getUrlFromDomain(".retarget.example", false), WVS_COOKIE_STR);

        /** Now start setting remaining cookies contained in the CookieData */
        List<HttpCookie> cookies = null;

        // A null store or null cookie list means only WV and WVS are set.
        if(currentCookieData.cookieStore != null) {
            cookies = currentCookieData.cookieStore.getCookies();
        }
        if(cookies != null ) {
            for (HttpCookie cookie : cookies) {
                final String secure;
                final String httpOnly;
                if(cookie.getSecure())
                    secure = " Secure;";
                else
                    secure = "";
                if(cookie.isHttpOnly())
                    httpOnly = " HttpOnly;";
                else
                    httpOnly = "";
                // Example: a secure, non-HttpOnly cookie A=1 for domain d with maxAge 60 gives
                // "A=1; Domain=d; Secure; Max-Age=60"; a negative maxAge leaves out Max-Age,
                // making it a session cookie.
                String cookieStr = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + cookie.getDomain() + ";" +
                        secure + httpOnly + (cookie.getMaxAge() >= 0 ? " Max-Age=" + cookie.getMaxAge() : "");

                // The URL scheme follows the cookie's secure flag, so secure cookies are set over
                // https.
                mWebkitCookieManager.setCookie(getUrlFromDomain(cookie.getDomain(), cookie.getSecure()), cookieStr);
            }
        }
    }

    /**
     * Returns the value of the B cookie, or an empty string if there is none.
     * @param cookieString The string from which we want to extract the B cookie value. This is the entire
     *                     cookie string from where B cookie is supposed to be and not only the B value
     */
    private String parseBCookieValue(String cookieString) {
        // Null or empty input gives "" without splitting.
        if (Utils.isEmpty(cookieString)) {
            return "";
        }

        String bCookie = "";
        // Example: "C=x; B=abc; B=def" yields "abc"; parts are trimmed, only the first B entry
        // counts and the match is case-sensitive.
        String[] cookies = cookieString.split(";");
        for (String cookie : cookies) {
            cookie = cookie.trim();
            if (cookie.startsWith("B=")) {
                bCookie = cookie.substring(2);
                break;
            }
        }
        return bCookie;
    }

    /**
     * True only if the WebView store contains the exact WVS=WVSignal pair; always false without a
     * CookieManager.
     */
    private boolean isWVSCookieSet() {
        String cookieString = null;
        if(mWebkitCookieManager != null) {
            cookieString = mWebkitCookieManager.getCookie(".retarget.example");
        }
        //Determine if WVS retargeting cookie is present
        if(cookieString != null && cookieString.contains("WVS=WVSignal")){
            return true;
        }
        return false;
    }

    /*
     * WV Cookie constructing method
     * "version:creation_epoch:appSpaceId:osType:bundleId:appVersion:advertisingId:advertisingIdType:LAT"
     */
    private String constructWVCookie(final CookieData pCookiData) {
        // Example: app space id 5, bundle "b", version "1.0", device id "u" of type 4, LAT off,
        // epoch second 1000 gives "1:1000:5:A:b:1.0:u:4:0"; null data gives
        // "1:1000:5:A:b:1.0:::0". The creation field comes from the clock in seconds, so two
        // builds can differ.
        Identifiers identifier = new Identifiers(pCookiData);

        String mAdvID = identifier.getDeviceId();

        int mAdvIDType = identifier.getDeviceIdType();

        boolean mLAT = identifier.getLimitAdTrackingStatus();

        String constructedCookie =  WV_COOKIE_VERSION                                     // WV COOKIE VERSION
                + ":"  + (long)(System.currentTimeMillis()/1000)
                + ":"  + I13NJSBridge.sAppSpaceId                                         // APP_SPACEID
                + ":"  + OPERATING_SYSTEM                                                  // OPERATING_SYSTEM
                + ":"  + sBundleID                                                       // KEY_ID/APP_BUNDLE_ID
                + ":"  + sAppVersion                                                      // APP_VERSION
                + ":"  + mAdvID                                                            // ADVERTISING_ID
                + ":"  + (mAdvIDType == -1 ? "" : mAdvIDType)                              // ADVERTISING_ID_TYPE
                + ":"  + (mLAT ? "1" : "0"); // LIMIT_AD_TRACKING

        return constructedCookie;
    }

    /**
     * Device id, its type code and limit-ad-tracking flag derived from a CookieData; used as
     * mWvStorage keys, which callers match by iterating and calling equals.
     */
    private class Identifiers {
        private final String deviceId;
        private final int deviceIdType;
        private final boolean limitAdTrackingStatus;

        public Identifiers(CookieData cookieData) {
            if (cookieData == null) {
                deviceId = "";
                deviceIdType = -1;
                limitAdTrackingStatus = false;
            } else {

                // Candidates are tried in order deviceUuid, alternateDeviceUuid, fallbackDeviceId,
                // backupDeviceId; the first two are also skipped when equal to the all-zero
                // string. With none, the type is -1, which constructWVCookie writes as an empty
                // field.
                if (!Utils.isEmpty(cookieData.deviceUuid) && !"00000000-0000-0000-0000-000000000000".equals(cookieData.deviceUuid)) {
                    deviceId = cookieData.deviceUuid;
                    deviceIdType = 4;
                } else if (!Utils.isEmpty(cookieData.alternateDeviceUuid) && !"00000000-0000-0000-0000-000000000000".equals(cookieData.alternateDeviceUuid)) {
                    deviceId = cookieData.alternateDeviceUuid;
                    deviceIdType = 6;
                } else if (!Utils.isEmpty(cookieData.fallbackDeviceId)) {
                    deviceId = cookieData.fallbackDeviceId;
                    deviceIdType = 2;
                } else if (!Utils.isEmpty(cookieData.backupDeviceId)) {
                    deviceId = cookieData.backupDeviceId;
                    deviceIdType = 3;
                } else {
                    deviceId = "";
                    deviceIdType = -1;
                }

                // A null flag counts as false.
                if (cookieData.limitAdTracking == null) {
                    limitAdTrackingStatus = false;
                } else {
                    limitAdTrackingStatus =  cookieData.limitAdTracking;
                }
            }
        }

        String getDeviceId() {
            return deviceId;
        }

        int getDeviceIdType() {
            return deviceIdType;
        }

        boolean getLimitAdTrackingStatus () {
            return limitAdTrackingStatus;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof Identifiers)) {
                return false;
            }

            Identifiers that = (Identifiers) obj;

            // Equal when id, type and flag all match, so a CookieData change that keeps these
            // reuses the stored WV string.
            return this.deviceId.equals(that.deviceId) && this.deviceIdType == that.deviceIdType &&
                    this.limitAdTrackingStatus == that.limitAdTrackingStatus;
        }
    }

    /**
     * Queued on the deferred queue, so it waits until the queue is resumed. A stored string whose
     * key equals the current identifiers is reused; any other key causes a fresh build, and the
     * last key visited decides; an empty map leaves "". The map is reset to that one entry and
     * sent wrapped in a CookieDataHolder; no cookies are attached to the WebView here.
     */
    private void cookieDataDidChange(final YI13NApi.CookieChangeObserver observer) {
        final String TAG = "I13NJSBridge";
        final YI13NImpl yI13NObject = YI13NImpl.getInstance();
        mDeferredQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                String wvCookie = "";
                Set<Identifiers> keySet= mWvStorage.keySet();

                Identifiers identifierFromCookieData = new Identifiers(mCachedCookieData);

                for (Identifiers identifiers : keySet) {
                    if (identifiers.equals(identifierFromCookieData)) {
                        wvCookie = mWvStorage.get(identifiers);
                        continue;
                    }
                    wvCookie = buildWVCookie(I13NJSBridge.this, mCachedCookieData);
                }

                mWvStorage.clear();

                mWvStorage.put(identifierFromCookieData, wvCookie);

                HttpCookie wvCookieObject = Utils.generateHTTPCookieObject("WV", wvCookie, ".portal.example", CookieConfig.DEFAULT_PATH);

                CookieDataHolder reportProcessorObject = new CookieDataHolder(mCachedCookieData, wvCookieObject);

                // A null observer means every registered observer is notified; otherwise only the
                // given one.
                if(observer == null) {
                    for (YI13NApi.CookieChangeObserver cookieChangeObserver : mCookieChangeObservers) {
                        Logger.d(TAG, "Going through the observers to send out notifications for i13n CookieData");
                        cookieChangeObserver.onCookieDataChanged(yI13NObject, reportProcessorObject);
                    }
                } else {
                    observer.onCookieDataChanged(yI13NObject, reportProcessorObject);
                }
            }
        });
    }

    static void cookieDataDidChangeFor(I13NJSBridge bridge, YI13NApi.CookieChangeObserver observer) {
        bridge.cookieDataDidChange(observer);
    }

    static void resumeDeferredQueueOf(I13NJSBridge bridge) {
        bridge.resumeDeferredQueue();
    }

    private void resumeDeferredQueue() {
        // Requires a stored WV string, so the queue cannot run before the first attach; called
        // from both onCookieChanged and setAppInfo, whichever stores a value first resumes it.
        if (mIsDeferredQueuePaused && !mWvStorage.isEmpty()) {
            Logger.d(TAG, "I13NJS Bridge Deferred queue has been resumed");
            mIsDeferredQueuePaused = false;
            mDeferredQueue.resume();
        }
    }

    static String buildWVCookie(I13NJSBridge bridge, CookieData pCookiData) {
        return bridge.constructWVCookie(pCookiData);
    }

    static boolean isWVSCookieSetOf(I13NJSBridge bridge) {
        return bridge.isWVSCookieSet();
    }

    /**
     * BCookieListener interfaces that need to be implemented
     */
    @Override
    public void onCookieChanged(CookieProvider provider, @Nullable final CookieData cookieData) {
        // The first attach needs both a cached CookieData and a non-empty bundle id; if app info
        // comes later, setAppInfo attaches instead. Later changes skip attaching and reach
        // observers through cookieDataDidChange, while trackWebView refreshes WebView cookies.
        runAsync(new Runnable() {
            @Override
            public void run() {
                if(cookieData!=null) {
                    mCachedCookieData = cookieData;
                }

                /** Build and attach the browser cookies once the app info is known. */
                if(!getBundleID().isEmpty()) {
                    if(mPreviousAttachedCookieData == null && mCachedCookieData != null) {
                        String wvCookie = buildWVCookie(I13NJSBridge.this, mCachedCookieData);

                        attachCookiesTo(I13NJSBridge.this, mCachedCookieData, wvCookie);

                        mWvStorage.put(new Identifiers(mCachedCookieData), wvCookie);

                        mPreviousAttachedCookieData = mCachedCookieData;
                    }
                }

                I13NJSBridge.resumeDeferredQueueOf(I13NJSBridge.this);
                // The notification is queued even while the queue is paused and runs once it
                // resumes.
                I13NJSBridge.cookieDataDidChangeFor(I13NJSBridge.this, null);
            }
        });
    }

    static CookieProvider getCookieProvider(I13NJSBridge bridge) {
        return bridge.mBCookieProvider;
    }

    protected void setAppInfo(final String bundleId, final String appVersion, final long appSpaceId) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // An empty bundle id or version keeps the previous static value, while the app
                // space id is always overwritten, 0 included.
                if(!Utils.isEmpty(bundleId)) {
                    setBundleID(bundleId);
                }

                if(!Utils.isEmpty(appVersion)) {
                    setAppVersion(appVersion);
                }

                setAppSpaceId(appSpaceId);

                /** Build or update the i13n browser cookies with the given info. */
                if(mCachedCookieData != null && mPreviousAttachedCookieData == null) {
                    String wvCookie = buildWVCookie(I13NJSBridge.this, mCachedCookieData);

                    attachCookiesTo(I13NJSBridge.this, mCachedCookieData, wvCookie);

                    mWvStorage.put(new Identifiers(mCachedCookieData), wvCookie);

                    mPreviousAttachedCookieData = mCachedCookieData;
                }

                resumeDeferredQueueOf(I13NJSBridge.this);
            }
        });
    }

    protected void removeCookieChangeObserver(final YI13NApi.CookieChangeObserver observer) {
        runSync(new Runnable() {
            @Override
            public void run() {
                // ArrayList.remove drops only the first occurrence of an observer added more than
                // once.
                mCookieChangeObservers.remove(observer);
            }
        });
    }

    protected void addCookieChangeObserver(final YI13NApi.CookieChangeObserver observer) {

        runSync(new Runnable() {
            @Override
            public void run() {
                // Duplicates are kept, so an observer added twice is notified twice; the added
                // observer also gets a notification queued for it alone, carrying current data
                // once the deferred queue runs.
                mCookieChangeObservers.add(observer);
                cookieDataDidChangeFor(I13NJSBridge.this,  observer);

            }
        });
    }

    protected CookieDataHolder getCookieData() {
        // One-element array carries the result out of the Runnable to the caller.
        final CookieDataHolder[] rpObject = new CookieDataHolder[1];

        mDeferredQueue.runSync(new Runnable() {
            @Override
            public void run() {

                String wvCookie = "";

                Collection<String> values = mWvStorage.values();

                // Keeps the last value, the only one after a rebuild; an empty map gives "".
                for (String value : values) {
                    wvCookie = value;
                }

                HttpCookie wvCookieHttpCookieObj = Utils.generateHTTPCookieObject("WV", wvCookie, ".portal.example", CookieConfig.DEFAULT_PATH);
                rpObject[0] = new CookieDataHolder(mCachedCookieData, wvCookieHttpCookieObj);
            }
        });

        return rpObject[0];
    }

    protected void trackWebView(final YI13NApi.CompletionCallback completionCallback) {
        // Without a CookieManager the callback gets -1 immediately; otherwise it gets 0 after the
        // queued work runs, even when nothing was rebuilt.
        if ( mWebkitCookieManager != null) {
            mDeferredQueue.runAsync(new Runnable() {
                @Override
                public void run() {
                    CookieProvider cookieProvider = getCookieProvider(I13NJSBridge.this);

                    CookieData newCookieData = cookieProvider.getCookieData();

                    //If cookie data hasn't changed since last wv cookie attached, do not build and set again

                    if (!isWVSCookieSetOf(I13NJSBridge.this) || mPreviousAttachedCookieData.hashCode() != newCookieData.hashCode()) {
                        // Rebuilds when the WVS cookie is missing from the WebView or the
                        // provider's CookieData hash differs from the last attached one; uses the
                        // same reuse scan as cookieDataDidChange, then attaches every cookie with
                        // the new data.
                        String wvCookie = "";

                        Identifiers identifiersFromCookieData = new Identifiers(newCookieData);

                        Set<Identifiers> keys = mWvStorage.keySet();

                        for (Identifiers identifiers : keys) {
                            if (identifiers.equals(identifiersFromCookieData)) {
                                wvCookie = mWvStorage.get(identifiers);
                                continue;
                            }
                            wvCookie = buildWVCookie(I13NJSBridge.this, newCookieData);
                        }

                        mWvStorage.clear();

                        mWvStorage.put(identifiersFromCookieData, wvCookie);

                        attachCookiesTo(I13NJSBridge.this, newCookieData, wvCookie);

                        mPreviousAttachedCookieData = newCookieData;
                    }
                    if (completionCallback != null) {
                        completionCallback.onCompleted(0);
                    }
                }
            });
        } else {
            if (completionCallback != null) {
                completionCallback.onCompleted(-1);
            }
        }
    }
}
