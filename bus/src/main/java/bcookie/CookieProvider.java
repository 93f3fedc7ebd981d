/*
 * Builds and publishes this install's cookie state. The constructor reads the preferences and the
 * Android ID, then calls refresh, which makes or reuses the B cookie, adds it to the in-memory
 * store and swaps in a new CookieData. setCookies, updateAccount and forceRefresh all end with
 * refresh followed by notifyChanged, which tells each listener and then the optional callback.
 * Values go through stored, so each is made once and read back afterwards; this keeps the B
 * cookie, the A cookies and the uuid the same across restarts, while the store itself is lost when
 * the process ends.
 */
package bcookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's cookies: the "B" browser cookie and the A1/A3 device cookies, made once for this
 * install and kept in its preferences, with the cookies set by the libraries in one store. Listeners
 * hear of the cookie data when they are added and after each change.
 */
public class CookieProvider {
    public interface BCookieListener {
        void onCookieChanged(CookieProvider provider, CookieData cookieData);
    }

    public interface BCookieCallback {
        void onCompleted(int code, CookieProvider provider);
    }

    /**
     * Name of the preferences file; its keys b, a1, a3 and uuid hold the values that are made
     * once.
     */
    static final String PREFS = "bcookie";
    /**
     * 2 × 365 × 24 × 3600 = 63,072,000 seconds, the max age given to every cookie that cookie()
     * makes.
     */
    private static final long TWO_YEARS_SECONDS = 2L * 365 * 24 * 3600;

    private final SharedPreferences prefs;
    private final String androidId;
    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * Copy-on-write, so notifyChanged can iterate without a lock while addListener runs on another
     * thread.
     */
    private final List<BCookieListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Refresh replaces this with a new object each time instead of editing the old one, so a
     * snapshot already handed out keeps its values.
     */
    private CookieData cookieData;
    private String guid;
    private String sessionToken;

    CookieProvider(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // No listener exists yet when this runs, so the first snapshot reaches listeners only
        // through addListener.
        refresh();
    }

    public synchronized CookieData getCookieData() {
        return cookieData;
    }

    public void addListener(BCookieListener listener) {
        listeners.add(listener);
        // The new listener gets the current snapshot at once, on the caller's thread, even when
        // nothing has changed.
        listener.onCookieChanged(this, getCookieData());
    }

    public void forceRefresh(BCookieCallback callback) {
        refresh();
        notifyChanged(callback);
    }

    public void setCookies(List<HttpCookie> cookies, BCookieCallback callback) {
        // Only the store writes are locked. Refresh takes its own lock, and notifyChanged runs
        // unlocked, so listeners are never called while the provider is held.
        synchronized (this) {
            for (HttpCookie cookie : cookies) {
                store.add(uriOf(cookie), cookie);
            }
        }
        refresh();
        notifyChanged(callback);
    }

    /** The signed-in account (its guid and session token) the cookies go with; empty: none. */
    public void updateAccount(String guid, String sessionToken, BCookieCallback callback) {
        synchronized (this) {
            // Empty strings become null, so CookieData.guid and sid are null when no account is
            // set.
            this.guid = guid == null || guid.isEmpty() ? null : guid;
            this.sessionToken = sessionToken == null || sessionToken.isEmpty() ? null : sessionToken;
        }
        refresh();
        notifyChanged(callback);
    }

    public void setAccount(String guid, String token, BCookieCallback callback) {
        updateAccount(guid, token, callback);
    }

    public void setCookie(HttpCookie cookie, BCookieCallback callback) {
        setCookies(java.util.Collections.singletonList(cookie), callback);
    }

    /** The A1 (primary) and A3 (secondary) cookies, handed to the callback. */
    public void fetchCookies(String account, ICookie callback) {
        // Each value is "d=" plus a 32-hex id the first time, then read back from preferences, so
        // repeated calls give the same two cookies. The callback runs synchronously.
        callback.onACookieReady(new ACookieData(
                cookie("A1", stored("a1", "d=" + newId()), CookieConfig.cookieDomain),
                cookie("A3", stored("a3", "d=" + newId()), CookieConfig.cookieDomain)));
    }

    /**
     * The snapshot is read once, so every listener and the callback see the same CookieData. The
     * callback always gets code 0.
     */
    private void notifyChanged(BCookieCallback callback) {
        CookieData data = getCookieData();
        for (BCookieListener listener : listeners) {
            listener.onCookieChanged(this, data);
        }
        if (callback != null) {
            callback.onCompleted(0, this);
        }
    }

    private synchronized void refresh() {
        // A fresh value looks like 13 hex chars, then &b=3&s=, then 2 hex chars, for example
        // 1a2b3c4d5e6f7&b=3&s=9f. It is kept only when preferences have no b yet.
        String value = stored("b", newId().substring(0, 13) + "&b=3&s=" + newId().substring(0, 2));
        HttpCookie b = cookie("B", value, CookieConfig.cookieDomain);
        // CookieStore.add replaces a matching cookie, so adding on every refresh does not pile up
        // copies of B.
        store.add(uriOf(b), b);
        CookieData data = new CookieData();
        data.bCookie = value;
        data.cookie = b;
        data.cookieStore = store;
        data.cookies = store;
        // With no URI the header lists every unexpired cookie in the store, not only those for one
        // host.
        data.cookieHeader = BCookieProviderFactory.buildCookieHeader(store, null);
        data.androidId = androidId;
        // The uuid is made once per install and also serves as deviceId.
        data.deviceUuid = stored("uuid", UUID.randomUUID().toString());
        data.deviceId = data.deviceUuid;
        data.cookieSource = 1;
        data.guid = guid;
        data.sid = sessionToken;
        cookieData = data;
    }

    private synchronized String stored(String key, String fresh) {
        // A missing key is filled with fresh and saved with apply. The method is synchronized so
        // two threads cannot save different values for one key through this provider.
        String value = prefs.getString(key, null);
        if (value == null) {
            value = fresh;
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static HttpCookie cookie(String name, String value, String domain) {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(CookieConfig.DEFAULT_PATH);
        cookie.setMaxAge(TWO_YEARS_SECONDS);
        cookie.setVersion(0);
        return cookie;
    }

    private static URI uriOf(HttpCookie cookie) {
        String domain = cookie.getDomain() == null ? CookieConfig.cookieDomain : cookie.getDomain();
        return URI.create("https://" + (domain.startsWith(".") ? domain.substring(1) : domain) + "/");
    }
}
