/*
 * Shows a promotion dialog whose texts and action come from intent extras, and closes at once if
 * the title or description is missing. The positive button logs a click and then opens
 * SplashActivity with the action as a deep-link URI, but only when its scheme matches one of two
 * app schemes. The dialog's remaining two callbacks both run the same handler, which logs a
 * "later" click and closes the activity.
 */
package com.quatador.mobile.client.android.abu.bus.route

import utils.ActivityLauncher
import utils.Analytics
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.ui.view.PromoteDialog
import tracking.TrackingEvent
import tracking.TrackingKey
import tracking.TrackingScreen

class PromoteActivity: AppCompatActivity() {

    /**
     * Read once from the intent; a missing extra becomes an empty string.
     */
    private val actionLazy by lazy {
        intent.getStringExtra(BUNDLE_KEY_ACTION) ?: ""
    }
    private val screen = TrackingEvent.LoyaltyPromptEstimationExit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val image = R.drawable.promote_list_card_icon
        val title = intent.getStringExtra(BUNDLE_KEY_TITLE)
        val description = intent.getStringExtra(BUNDLE_KEY_DESCRIPTION)
        val positiveText = intent.getStringExtra(BUNDLE_KEY_POSITIVE_TEXT) ?: getString(R.string.make_member)
        val negativeText = intent.getStringExtra(BUNDLE_KEY_NEGATIVE_TEXT) ?: getString(R.string.promotion_loyalty_dialog_later)
        val offSetY = ContextCompat.getColor(this, R.color.off_set)
        // Title and description have no fallback, so null or empty values close the activity; the
        // button texts fall back to resources and fail only if an empty string was passed in.
        if(title.isNullOrEmpty() || description.isNullOrEmpty() || positiveText.isEmpty() || negativeText.isEmpty()) {
            finish()
        }else {
            // The screen view is logged only when the dialog is actually shown.
            Analytics.yi13nSendScreenView(TrackingScreen.Loyalty) {
                setScreen(screen)
            }
            setContent {
                // The last two callbacks both map to onNegativeClicked, so both log
                // "member_later".
                PromoteDialog(offSetY, image, title, description, positiveText, negativeText, true, { onPositiveClicked() }, { onNegativeClicked() }, { onNegativeClicked() })
            }
        }
    }

    private fun getAction(): String {
        return actionLazy
    }

    /**
     * Matches the scheme exactly against two string resources, and a null scheme returns false.
     */
    private fun isAllowedScheme(scheme: String?): Boolean {
        return scheme?.let { it ->
            return when(it) {
                getString(R.string.app_scheme) -> true
                getString(R.string.japan_app_scheme) -> true
                else -> false
            }
        } ?: false;
    }

    private fun onNegativeClicked() {
        Analytics.yi13nSend("about_membertask_click") {
            setScreen(screen)

            extras {
                put(TrackingKey.ELM, "member_later")
            }
        }
        finish()
    }

    private fun onPositiveClicked() {
        Analytics.yi13nSend("about_membertask_click") {
            setScreen(screen)
            extras {
                put(TrackingKey.ELM, "member_action")
            }
        }
        finish()
        // If parsing throws, the URI is null, so isAllowedScheme sees a null scheme and no
        // activity starts. For example, an action with scheme "x" launches only if "x" equals
        // app_scheme or japan_app_scheme.
        val deepLinkUri = try{
            Uri.parse(getAction())
        }catch (e: Exception) {
            null
        }

        if(isAllowedScheme(deepLinkUri?.scheme)) {
            // The deep link reaches SplashActivity as the intent's data.
            val intent = Intent(this, SplashActivity::class.java).setData(deepLinkUri)
            startActivity(intent)
        }
        finish()
    }

    companion object {
        private const val BUNDLE_KEY_TITLE = "bundle_key_title"
        private const val BUNDLE_KEY_DESCRIPTION = "bundle_key_description"
        private const val BUNDLE_KEY_POSITIVE_TEXT = "bundle_key_positive_text"
        private const val BUNDLE_KEY_NEGATIVE_TEXT = "bundle_key_negative_text"
        private const val BUNDLE_KEY_ACTION = "bundle_key_action"


        /**
         * Every text and the action are always written as extras, so fallbacks in onCreate apply
         * only to values read back as null.
         */
        fun start(context: Context, title: String, description: String, positiveText: String, negativeText: String, action: String) {
            val intent = Intent(context, PromoteActivity::class.java).apply {
                putExtra(BUNDLE_KEY_TITLE, title)
                putExtra(BUNDLE_KEY_DESCRIPTION, description)
                putExtra(BUNDLE_KEY_POSITIVE_TEXT, positiveText)
                putExtra(BUNDLE_KEY_NEGATIVE_TEXT, negativeText)
                putExtra(BUNDLE_KEY_ACTION, action)

            }
            intent.action = Intent.ACTION_MAIN
            ActivityLauncher.launch(context, intent)
        }
    }
}
