/*
 * Reports whether the active network is connected, using the deprecated activeNetworkInfo. With no
 * active network the result is false.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import sdk.AppConfig

object NetworkUtil {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = AppConfig.get().context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
