/*
 * Tests a URL's host prefix and path prefix against the account service's patterns.
 */
package rules

import android.net.Uri

/** Which web addresses belong to the account service: hosts login.* and account pages. */
object UrlRules {
    fun isSignInUrl(url: String): Boolean = Uri.parse(url).host?.startsWith("login.") == true

    /**
     * Both tests are literal, case-sensitive prefix checks. A path such as /accounts/x also
     * matches, and a URL without a host is never a sign-in URL.
     */
    fun isAccountUrl(url: String): Boolean = isSignInUrl(url) || Uri.parse(url).path?.startsWith("/account") == true
}
