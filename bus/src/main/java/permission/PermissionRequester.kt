/*
 * Keeps activity-result launchers for the notification permission, per activity and per key.
 * register must run while the activity can still register for results; request later launches the
 * stored launcher.
 */
package permission

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.util.WeakHashMap

/**
 * The notification permission request of a screen, registered under a name before the screen
 * starts and made later under that name; [register]'s callback hears whether it was granted.
 */
object PermissionRequester {
    /**
     * Weak keys let a destroyed activity and its launchers be garbage-collected.
     */
    private val launchers = WeakHashMap<ComponentActivity, MutableMap<String, ActivityResultLauncher<String>>>()

    fun register(activity: ComponentActivity, onResult: (Boolean) -> Unit, key: String) {
        val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission(), onResult)
        // Registering again under the same key replaces the earlier launcher.
        launchers.getOrPut(activity) { HashMap() }[key] = launcher
    }

    /** Asks for the permission; before Android 13 posting notifications needs none. */
    fun request(activity: ComponentActivity, key: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An unregistered activity or key is skipped without any effect.
            launchers[activity]?.get(key)?.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
