/*
 * Keeps one CookieProvider for the process and turns a cookie store into a Cookie header value.
 * getInstance is synchronized and builds the provider on first use. getProvider and create only
 * delegate to it, so every caller shares that instance whatever context it passes.
 */
package bcookie;

import android.content.Context;
import android.net.Uri;

import java.net.CookieStore;
import java.net.HttpCookie;

/** Hands out the app's one cookie provider. */
public final class BCookieProviderFactory {
    private static CookieProvider provider;

    private BCookieProviderFactory() {}

    public static synchronized CookieProvider getInstance(Context context) {
        if (provider == null) {
            // The application context is used so the static provider never holds on to an
            // activity.
            provider = new CookieProvider(context.getApplicationContext());
        }
        return provider;
    }

    public static CookieProvider getProvider(Context context) {
        return getInstance(context);
    }

    public static CookieProvider create(Context context) {
        return getInstance(context);
    }

    public static HttpCookie createCookie(String name, String value, String domain) {
        return CookieProvider.cookie(name, value, domain);
    }

    /** "name=value; ..." of the unexpired cookies in the store that the URI's host takes (all, for no URI). */
    public static String buildCookieHeader(CookieStore store, Uri uri) {
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : store.getCookies()) {
            String host = uri == null ? null : uri.getHost();
            // Expired cookies are skipped. When there is a host, a cookie with a domain is kept
            // only if the domain matches: .portal.example matches m.portal.example. Cookies with
            // no domain always pass.
            if (cookie.hasExpired() || (host != null && cookie.getDomain() != null
                    && !HttpCookie.domainMatches(cookie.getDomain(), host))) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }
}
