/*
 * Starts an activity from any Context. For a non-activity context it adds FLAG_ACTIVITY_NEW_TASK
 * to the caller's own intent, which the platform requires there. start is the same call.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Starts an activity from any context: outside an activity it starts in a new task. */
object ActivityLauncher {
    fun launch(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun start(context: Context, intent: Intent) = launch(context, intent)
}
