/*
 * Constants for the device cookies: the root path, the shared domain with its leading dot, and an
 * interval of 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
package bcookie;

/** Where the device cookies are set and how long a cookie file may wait. */
public final class CookieConfig {
    public static final String DEFAULT_PATH = "/";
    public static final String cookieDomain = ".portal.example";
    /** One day, in milliseconds. */
    public static final long EXPIRY_INTERVAL = 24L * 60 * 60 * 1000;

    private CookieConfig() {}
}
