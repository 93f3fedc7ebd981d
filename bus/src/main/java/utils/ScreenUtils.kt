/*
 * Small screen helpers: a coroutine launcher that logs failures, a dimension lookup, title and
 * status-bar setup, and a snackbar overload for paged screens. The overload forwards to
 * util.showSnackbar.
 */
package utils

import android.app.Activity
import android.content.Context
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.AppLogger
import theme.ThemeColors
import util.ActivityUtil
import util.showSnackbar as showMessage

/** Launches [block]; an exception it throws is logged instead of ending the app. */
fun CoroutineScope.launchSafely(block: suspend CoroutineScope.() -> Unit): Job = launch {
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope or the job still stops the coroutine.
        throw e
    } catch (e: Exception) {
        // Only Exception is caught. An Error still fails the coroutine and travels up the scope.
        AppLogger.log("task failed: $e")
    }
}

/** The dimension [id] in pixels. */
fun resolveResource(@DimenRes id: Int, context: Context): Int = context.resources.getDimensionPixelSize(id)

fun setTitleRes(activity: Activity, @StringRes title: Int) = ActivityUtil.setTitle(activity, activity.getString(title))

/** The status bar in the app's primary colour, for a screen that draws its own top bar. */
fun setupWindow(activity: Activity) {
    // The colour comes from ThemeColors built on this activity, so the activity's own theme
    // decides it.
    activity.window.statusBarColor = ThemeColors(activity).primaryColor()
}

/**
 * [util.showSnackbar] on a screen of pages, [selectedIndex] being the page shown; messages show
 * alike on each, with no [action] button.
 */
fun AppCompatActivity.showSnackbar(text: String, isError: Boolean, selectedIndex: Int, action: (() -> Unit)?) =
    showMessage(text, isError)
