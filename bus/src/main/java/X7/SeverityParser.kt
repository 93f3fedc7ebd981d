/*
 * Keeps one process-wide AccountProvider that init swaps in. isLoggedIn and accountProvider read
 * it on every call, so a later init takes effect at once for all callers.
 */
package X7

import android.content.Context
import android.util.Log

/**
 * The podcast library's view of the host app's account, which the host hands in (init): following
 * needs a signed-in user. Until then no one is signed in.
 */
object SeverityParser {
    interface SignInHelper {
        fun signIn(context: Context)
    }

    interface AccountProvider {
        fun isLoggedIn(): Boolean

        fun signInHelper(): SignInHelper
    }

    /**
     * Before init, this single object is both the provider and its own sign-in helper, so
     * signInHelper is never null and signIn only logs.
     */
    private var provider: AccountProvider = object : AccountProvider, SignInHelper {
        override fun isLoggedIn() = false

        override fun signInHelper() = this

        override fun signIn(context: Context) {
            Log.i("SeverityParser", "no account provider: sign-in is the host app's")
        }
    }

    fun init(accountProvider: AccountProvider) {
        provider = accountProvider
    }

    fun accountProvider(): AccountProvider = provider

    fun isLoggedIn() = provider.isLoggedIn()
}
