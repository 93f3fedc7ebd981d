/*
 * Text helpers: adding cookies to a URI as query parameters, an MD5 hex digest, and one hash
 * stored and read back under the preferences file PREFS and key KEY_COOKIE_HASH.
 */
package utils;

import android.content.Context;
import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Text helpers of the config SDK. */
public final class StringUtils {
    static final String PREFS = "yconfig";
    static final String KEY_COOKIE_HASH = "cookie_hash";

    private StringUtils() {}

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** The URI with the cookie header's cookies (name=value; ...) added as query parameters. */
    public static String buildCookieQuery(String cookieHeader, Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        if (!isEmpty(cookieHeader)) {
            // Splits on ';' and any spaces after it, so "a=1; b=2" gives the parts a=1 and b=2.
            // The query parameters keep that order.
            for (String cookie : cookieHeader.split(";\\s*")) {
                int eq = cookie.indexOf('=');
                // A part without '=', or with an empty name, is skipped. The value keeps any later
                // '=', so "c=x=y" adds parameter c with the value x=y.
                if (eq > 0) {
                    builder.appendQueryParameter(cookie.substring(0, eq), cookie.substring(eq + 1));
                }
            }
        }
        return builder.build().toString();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x restores leading zeros, so the result
            // is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this exception is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /** The hash of the cookie query of the last fetch (empty before the first). */
    public static String getCookieHash(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_COOKIE_HASH, "");
    }

    public static void saveCookieHash(Context context, String hash) {
        // apply writes to disk in the background, but getCookieHash sees the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_COOKIE_HASH, hash).apply();
    }
}
