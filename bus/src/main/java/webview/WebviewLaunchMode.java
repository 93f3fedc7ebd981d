/*
 * Each constant carries no data, so callers only tell the two apart by identity.
 */
package webview;

/** How the account library's web screen is set up: the default, or a compatible one for Android 8.0/8.1 (the QR web page). */
public enum WebviewLaunchMode {
    DEFAULT_MODE,
    OREO_COMPAT
}
