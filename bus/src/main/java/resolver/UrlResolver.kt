/*
 * Turns a URL string into a LinkTarget by testing its scheme first and its host and path last. It
 * reads the app's scheme strings from resources on every call.
 */
package resolver

import android.content.Intent
import android.net.Uri
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import link.AccountTarget
import link.ActivityTarget
import link.ExternalTarget
import link.IntentTarget
import link.LinkTarget
import link.UnknownTarget
import rules.UrlRules

/**
 * Sorts the links of a web page: "intent:" links, the app's own deep links (opened through
 * SplashActivity), account pages, links for other apps, and plain web pages.
 */
object UrlResolver {
    fun resolve(url: String): LinkTarget {
        val uri = Uri.parse(url)
        val context = BaseApplication.instance
        // The schemes come from string resources, so they follow the build's values; the list is
        // rebuilt on each call.
        val appSchemes = listOf(R.string.deep_link_scheme, R.string.app_scheme, R.string.japan_app_scheme).map { context.getString(it) }
        return when {
            // Intent.parseUri throws URISyntaxException on a malformed intent URL, and resolve
            // lets it through.
            uri.scheme == "intent" -> IntentTarget(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
            uri.scheme in appSchemes -> ActivityTarget(Intent(context, SplashActivity::class.java).setData(uri), url)
            uri.scheme != "http" && uri.scheme != "https" -> ExternalTarget(url, true)
            UrlRules.isAccountUrl(url) -> AccountTarget(url)
            else -> UnknownTarget
        }
    }
}
