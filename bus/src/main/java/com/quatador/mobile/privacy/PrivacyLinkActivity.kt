/*
 * Reads the link type, login hint, guid, brand and header map from intent extras, builds an
 * AuthRequest and hands it to the PrivacyLinkLauncher method chosen by the link type. The callback
 * attached to the request drives the result. On success it hides the spinner, opens the returned
 * URL in a Custom Tab and finishes. On failure, or if the tab cannot be launched, it shows an
 * error dialog that finishes the activity when dismissed. UI work in the callback is posted
 * through runOnUiThread.
 */
package com.quatador.mobile.privacy

import privacylink.AuthCallback
import privacylink.AuthInfo
import privacylink.AuthRequest
import privacylink.AuthResponse
import privacylink.IntentUtils
import privacylink.PrivacyLinkLauncher
import privacyres.Layouts
import privacyres.Strings
import privacyres.ViewIds
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

open class PrivacyLinkActivity : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    /**
     * Stays -1 when the extra is absent, which the when below treats as type 1.
     */
    private var linkType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.privacy_link)
        progressBar = findViewById(ViewIds.progressBar)
        linkType = intent.getIntExtra("com.quatador.mobile.privacy.linkType", -1)
        val loginHint = intent.getStringExtra("com.quatador.mobile.privacy.loginHint")
        val rawGuid = intent.getStringExtra("com.quatador.mobile.privacy.guid")
        val overrideAuthenticationDomain = intent.getStringExtra("com.quatador.mobile.privacy.brand")
        val authenticationHeaders = IntentUtils.getStringMapExtra(intent, "com.quatador.mobile.privacy.authenticationHeader")
        // AuthParams reports an empty guid as null.
        val authInfo: AuthInfo = AuthParams(rawGuid, authenticationHeaders)
        val callback: AuthCallback = object : AuthCallback {
            override fun onSuccess(authResponse: AuthResponse) {
                val runnable = Runnable {
                    // Remove loading view.
                    progressBar.visibility = View.GONE
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    // Skips the launch if the activity is already going away.
                    if (!isFinishing) {
                        try {
                            customTabsIntent.launchUrl(this@PrivacyLinkActivity, authResponse.url)
                            // Finishes only after the launch returned without throwing.
                            finish()
                        } catch (ae: Exception) {
                            // Any exception thrown by launchUrl leads to the error dialog.
                            showErrorDialog(resources.getString(Strings.errorMessage))
                        }
                    }
                }
                runOnUiThread(runnable)
            }

            override fun onFailure(e: Exception) {
                progressBar.visibility = View.GONE
                runOnUiThread {
                    showErrorDialog(
                        resources.getString(Strings.errorMessage)
                    )
                }
            }
        }
        val builder = AuthRequest.FACTORY.createBuilder(applicationContext)
            .loginHint(loginHint)
            .authInfo(authInfo)
            .callback(callback)
        // The brand is set only when the extra is present.
        if (overrideAuthenticationDomain != null) {
            builder.brand(overrideAuthenticationDomain)
        }
        val request = builder.build()
        // Types 8 and 12 share one launcher, and every other value, including -1 and 5 or 6, falls
        // back to type 1.
        when (linkType) {
            1 -> PrivacyLinkLauncher.launchLinkType1(request)
            2 -> PrivacyLinkLauncher.launchLinkType2(request)
            3 -> PrivacyLinkLauncher.launchLinkType3(request)
            4 -> PrivacyLinkLauncher.launchLinkType4(request)
            7 -> PrivacyLinkLauncher.launchLinkType7(request)
            8, 12 -> PrivacyLinkLauncher.launchLinkType8(request)
            9 -> PrivacyLinkLauncher.launchLinkType9(request)
            10 -> PrivacyLinkLauncher.launchLinkType10(request)
            11 -> PrivacyLinkLauncher.launchLinkType11(request)
            13 -> PrivacyLinkLauncher.launchLinkType13(request)
            else -> PrivacyLinkLauncher.launchLinkType1(request)
        }
    }

    /**
     * Untitled, transparent-backed dialog whose only way out is OK, which also finishes the
     * activity.
     */
    fun showErrorDialog(message: String?) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(Layouts.dialog)
        //Hide title
        dialog.findViewById<View>(ViewIds.titleView).visibility = View.GONE
        val window = dialog.window
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent)
        val messageTextView = dialog.findViewById<TextView>(ViewIds.messageText)
        messageTextView.text = message
        val okButton = dialog.findViewById<Button>(ViewIds.okButton)
        okButton.setText(android.R.string.ok)
        okButton.setOnClickListener {
            dialog.dismiss()
            if (!isFinishing) finish()
        }
        // Back presses and outside touches are ignored, so OK is the only way to close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing) dialog.show()
    }

    /**
     * Passes the headers through unchanged and normalises the guid.
     */
    class AuthParams(private val rawGuid: String?, private val headers: HashMap<String, String>?) : AuthInfo {
        override fun getAuthenticationHeaders(): Map<String, String>? {
            return headers
        }

        override fun getGuid(): String? {
            // Both null and "" come back as null.
            return if (TextUtils.isEmpty(rawGuid)) null else rawGuid
        }
    }
}
