/*
 * Tells whether the device's active network is Wi-Fi by asking ConnectivityManager for that
 * network's capabilities. get() creates a new monitor on the application instance each time.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.quatador.mobile.client.android.abu.bus.BaseApplication

/** The device's network as the app sees it. */
class NetworkMonitor private constructor(private val context: Context) {

    /** Whether the active network is Wi-Fi. */
    fun isOnWifi(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // No active network, or no capabilities for it, counts as not Wi-Fi.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    companion object {
        @JvmStatic
        fun get(): NetworkMonitor = NetworkMonitor(BaseApplication.instance)
    }
}
