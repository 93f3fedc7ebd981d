/*
 * An immutable pair of HttpCookies that CookieProvider.fetchCookies builds and hands to
 * ICookie.onACookieReady; the constructor keeps whatever references it is given, null included.
 */
package bcookie;

import java.net.HttpCookie;

/** The device's A1 cookie and, when there is one, its A3 cookie. */
public class ACookieData {
    private final HttpCookie primary;
    private final HttpCookie secondary;

    public ACookieData(HttpCookie primary, HttpCookie secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public HttpCookie primaryCookie() {
        return primary;
    }

    public HttpCookie secondaryCookie() {
        return secondary;
    }
}
