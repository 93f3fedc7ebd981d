/*
 * Names the environments the analytics setup can run against.
 */
package config;

/** The analytics SDK's environments ("devmode"): production, staging, debug, or a manual server. */
public interface CookieCallbacks {
    enum Environment {
        PROD, STAGING, DEBUG, MANUAL
    }
}
