/*
 * Decides whether a client may connect to the media browser, by its package name and uid.
 */
package session

import android.content.Context
import android.os.Process

/**
 * Which media browser clients may browse: this app itself, the system, and the listed packages,
 * each only from a uid that the package runs under.
 */
class PackageValidator(private val context: Context, private val validPackages: List<String>) {
    fun isValid(clientPackageName: String, clientUid: Int): Boolean {
        // The system uid passes whatever package name it gives.
        if (clientUid == Process.SYSTEM_UID) return true
        if (clientPackageName != context.packageName && clientPackageName !in validPackages) return false
        // The own package from the own uid passes at once. Otherwise the package manager must list
        // the package under that uid, and a null list fails.
        return clientUid == Process.myUid() && clientPackageName == context.packageName ||
            context.packageManager.getPackagesForUid(clientUid)?.contains(clientPackageName) == true
    }
}
