/*
 * Asks the system for permissions through ActivityCompat; a null array stands for both location
 * permissions.
 */
package helper

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionHelper {
    /** The system prompt for [permissions], by default the precise and approximate location. */
    fun request(activity: Activity, requestCode: Int, permissions: Array<String>?) {
        // The result arrives later in the activity's onRequestPermissionsResult with the same
        // requestCode.
        ActivityCompat.requestPermissions(
            activity,
            permissions ?: arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            requestCode,
        )
    }
}
