/*
 * Builds and shows a privacy settings alert. Its message is the collected name and email lines,
 * one button opens the privacy link screen and another cancels. The builder's setters only store
 * values; nothing is shown until show is called with an activity.
 */
package accountinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.platform.phoenix.core.Account
import com.quatador.mobile.privacy.PrivacyLinkActivity

/**
 * The privacy settings of the user: who they are signed in as, and the privacy dashboard of that
 * account (the privacy link screen), or of the device without an account.
 */
class AccountInfoDialog {

    class Builder {
        private var name: String? = null
        private var email: String? = null
        private var account: Account? = null

        fun setName(name: String) = apply { this.name = name }

        fun setEmail(email: String) = apply { this.email = email }

        fun setAccount(account: Account) = apply { this.account = account }

        fun show(activity: Activity) {
            // An unset name or email is skipped, so setting only the email gives one line; with
            // neither, the message falls back to the signed-out text.
            val who = listOfNotNull(name, email).joinToString("\n")
            // The button's extras are read from the builder's fields when it is tapped. A missing
            // account puts a null guid, and an unset name puts a null login hint.
            AlertDialog.Builder(activity)
                .setTitle(R.string.settings_privacy_settings)
                .setMessage(who.ifEmpty { activity.getString(R.string.settings_signed_out) })
                .setPositiveButton(R.string.settings_privacy_dashboard) { _, _ ->
                    activity.startActivity(
                        Intent(activity, PrivacyLinkActivity::class.java)
                            .putExtra("com.quatador.mobile.privacy.loginHint", name)
                            .putExtra("com.quatador.mobile.privacy.guid", account?.userId)
                    )
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * appVersion returns an empty string when the package has no version name.
     */
    companion object {
        /** The app's version name, as the package gives it. */
        fun appVersion(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
}
