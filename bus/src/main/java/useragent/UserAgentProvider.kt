/*
 * Appends the app's name to the given system user agent after one space.
 */
package useragent

import com.quatador.mobile.client.android.abu.bus.BaseApplication

/** The web views' user agent: the system's, followed by the app's name. */
object UserAgentProvider {
    fun build(systemUserAgent: String): String = "$systemUserAgent ${BaseApplication.instance.appName()}"
}
