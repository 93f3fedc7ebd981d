/*
 * Reads and writes two string extras in a Bundle under fixed keys. The getters return null for a
 * missing key, and the puts overwrite any earlier value.
 */
package bundles

import android.os.Bundle

/** The extras of the app's account proxy screen (PhoenixActivity): its action and account key. */
object ReportProcessor {
    private const val KEY_ACTION = "phoenix_action"
    private const val KEY_ACCOUNT_KEY = "phoenix_account_key"

    fun getAction(bundle: Bundle): String? = bundle.getString(KEY_ACTION)

    fun putAction(bundle: Bundle, action: String) = bundle.putString(KEY_ACTION, action)

    fun getAccountKey(bundle: Bundle): String? = bundle.getString(KEY_ACCOUNT_KEY)

    fun putAccountKey(bundle: Bundle, key: String) = bundle.putString(KEY_ACCOUNT_KEY, key)
}
