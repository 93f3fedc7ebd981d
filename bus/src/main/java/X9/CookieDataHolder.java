/*
 * Pairs the device's cookie data with its WebView HttpCookie in two final fields; YI13NApi returns
 * it and passes it to cookie-change observers.
 */
package X9;

import java.net.HttpCookie;

import bcookie.CookieData;

/** The device's cookie data with the WebView cookie (WV) made from it. */
public class CookieDataHolder {
    public final CookieData cookieData;
    public final HttpCookie wvCookie;

    public CookieDataHolder(CookieData cookieData, HttpCookie wvCookie) {
        this.cookieData = cookieData;
        this.wvCookie = wvCookie;
    }
}
