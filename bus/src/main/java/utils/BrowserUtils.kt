/*
 * Opens a URL through an ACTION_VIEW intent and lets the system pick the app.
 */
package utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import logging.AppLogger

object BrowserUtils {
    /** Opens the page in the device's browser; with none there, only logs. */
    @JvmStatic
    fun openExternalBrowserSafely(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // Only a missing handler is caught; any other exception from startActivity reaches the
            // caller.
            AppLogger.log("no browser for $url")
        }
    }
}
