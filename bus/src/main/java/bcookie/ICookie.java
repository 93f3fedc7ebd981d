/*
 * Callback interface that CookieProvider.fetchCookies calls synchronously with both A cookies.
 */
package bcookie;

/** Hears of the A cookies once {@link CookieProvider#fetchCookies} has them. */
public interface ICookie {
    void onACookieReady(ACookieData acookieData);
}
