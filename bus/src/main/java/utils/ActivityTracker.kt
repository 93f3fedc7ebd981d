/*
 * Records a screen view by its string resource: the resolved name goes first to the app log, then
 * to the analytics SDK with no extra parameters.
 */
package utils

import android.app.Activity
import androidx.annotation.StringRes
import logging.AppLogger

/** Screen views of the settings screens; they go to the app log and the analytics SDK. */
object ActivityTracker {
    fun trackScreen(activity: Activity, @StringRes screenName: Int) {
        AppLogger.log("screen " + activity.getString(screenName))
        util.analyticsSdk().logScreenview(activity.getString(screenName), null)
    }
}
