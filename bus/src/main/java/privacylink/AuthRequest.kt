/*
 * Defines the inputs of a privacy-link request: the user's auth info, an optional login hint, a
 * callback and a brand. Callers make requests through a Builder obtained from the static FACTORY,
 * since the constructor is private; a built request cannot be changed. IntentUtils reads a string
 * map back out of an intent extra.
 */
package privacylink

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Who the privacy link is for: the account's id and the headers that prove it. */
interface AuthInfo {
    fun getAuthenticationHeaders(): Map<String, String>?
    fun getGuid(): String?
}

/** The privacy backend's link, on the main thread. */
class AuthResponse(val url: Uri)

interface AuthCallback {
    fun onSuccess(authResponse: AuthResponse)
    fun onFailure(e: Exception)
}

/** A request for a privacy link: the user, the brand whose pages it opens, and the answer's callback. */
class AuthRequest private constructor(
    val context: Context, val loginHint: String?, val authInfo: AuthInfo?, val callback: AuthCallback?, val brand: String,
) {
    class Builder internal constructor(private val context: Context) {
        private var loginHint: String? = null
        private var authInfo: AuthInfo? = null
        private var callback: AuthCallback? = null
        /**
         * Used unless brand() is called.
         */
        private var brand = DEFAULT_BRAND

        fun loginHint(loginHint: String?) = apply { this.loginHint = loginHint }
        fun authInfo(authInfo: AuthInfo) = apply { this.authInfo = authInfo }
        fun callback(callback: AuthCallback) = apply { this.callback = callback }
        fun brand(brand: String) = apply { this.brand = brand }
        /**
         * Missing auth info or a missing callback stays null; build() checks nothing.
         */
        fun build() = AuthRequest(context, loginHint, authInfo, callback, brand)
    }

    class Factory {
        fun createBuilder(context: Context) = Builder(context)
    }

    companion object {
        const val DEFAULT_BRAND = "bus"

        @JvmField
        val FACTORY = Factory()
    }
}

object IntentUtils {
    /** A string map put in the intent as a Serializable HashMap, or null. */
    @JvmStatic
    fun getStringMapExtra(intent: Intent, name: String): HashMap<String, String>? {
        // The safe cast gives null for a missing extra or one of another type. The types of the
        // map's entries are not checked.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        return intent.getSerializableExtra(name) as? HashMap<String, String>
    }
}
