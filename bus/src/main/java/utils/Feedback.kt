/*
 * Shows short toasts from any context, including contexts that have no screen of their own; one of
 * them appears only in debug builds.
 */
package utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Short messages that need no screen, such as those of a service. */
object Feedback {
    fun showToast(context: Context, @StringRes message: Int) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** A message for the developers: shown in debug builds only. */
    fun showDebugToast(context: Context, message: String) {
        // Any build type other than Debug shows nothing.
        if (common.Features.getBuildType() == environment.BuildType.Debug) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
