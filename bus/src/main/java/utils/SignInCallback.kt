/*
 * Starts a service through ContextCompat, which calls startForegroundService from O on and
 * startService on older versions.
 */
package utils

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts services the way each Android version allows. */
object SignInCallback {
    /** From O on the service is started as a foreground service, which it must enter at once. */
    fun startServiceCompat(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }
}
