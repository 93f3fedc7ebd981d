package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.annotation.RequiresApi

/**
 * PartnerAuthActivity handles authorizing a user from one partner application for another
 *
 * Hosts intent for launching partner (2P) web apps so a user
 * can log in using their current account without the need for
 * a password
 */
@RequiresApi(Build.VERSION_CODES.M)
internal open class PartnerAuthActivity : BaseActivity() {
    companion object {
        /**
         * Name of launched flag
         */
        private const val LAUNCHED = "com.quatador.mobile.platform.phoenix.core.PartnerAuth.Launched"
    }

    /**
     * Flag for whether the intent for partner app has been launched
     */
    internal open var launched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.partnerAuth)

        // Restoring the flag keeps a recreated activity, for example after rotation, from starting
        // the web flow a second time.
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean(LAUNCHED)
        }

        if (!launched) {
            startPartnerAuth()
        }
    }

    /**
     * Begin intent for partner auth
     */
    internal open fun startPartnerAuth() {
        // Preconditions are checked in order, and the first failure finishes with its code: 3001
        // no current user, 3004 no DCR client ID, 3005 no decryption key.
        val currentUserName = getCurrentUserName(this)
        if (currentUserName.isNullOrEmpty()) {
            // Handle cases where no current account exists
            Telemetry.getInstance().logWithCode("phnx_pca_init_error", 3001, "No Current Account")
            finishWithResult(3001, null)
            return
        }

        if (isDcrClientIdMissing()) {
            Telemetry.getInstance().logWithCode("phnx_pca_init_error", 3004, "No DCR client ID")
            finishWithResult(3004, null)
            return
        }

        if (!hasValidDecryptionKey()) {
            Telemetry.getInstance().logWithCode("phnx_pca_init_error", 3005, "Invalid DCR decryption key for PCA")
            finishWithResult(3005, null)
            return
        }
        Telemetry.getInstance().logEvent("phnx_pca_init", null)

        val authIntent = Intent(this, PartnerAuthWebActivity::class.java)
        authIntent.putExtra("userName", getCurrentUserName(this))
        authIntent.putExtra("extra_url", buildAuthUrl())
        authIntent.action = "phoenix_partner_auth"

        // Set before launching so that onSaveInstanceState records the launch.
        launched = true
        // The request code is not checked in onActivityResult; only the result code decides the
        // outcome.
        startActivityForResult(authIntent, 10001)
    }

    /**
     * Client ID, redirect URL and nonce extras are required, and each missing one throws
     * NullPointerException at its !!. The scope is added only when the array is non-empty.
     */
    internal open fun buildAuthUrl(): String {
        val partnerScopes = intent.getStringArrayExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerScopes")
        val partnerClientId = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerClientId")
        val partnerNonce = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerNonce")
        val state = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerState")
        val partnerRedirectUrl = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerRedirectUrl")

        val params = HashMap<String, Any>()
        params["partner_client_id"] = partnerClientId!!
        params["partner_redirect_uri"] = partnerRedirectUrl!!
        if (partnerScopes != null && partnerScopes.isNotEmpty()) {
            params["partner_scope"] = joinScopes(partnerScopes)
        }

        val helper = AuthHelper(this@PartnerAuthActivity, params)
        val builder = helper.authRequestBuilder

        builder.setState(state)
        builder.setCodeVerifier(null)

        // The final URL carries response_type=partner_code and the nonce, with code_challenge and
        // code_challenge_method removed.
        val uri = builder.build().toUri()
        val uriWithPartnerCode = UriUtils.appendQueryParameter(
            uri,
            "response_type",
            "partner_code"
        )
        val uriWithNonce = UriUtils.appendQueryParameter(
            uriWithPartnerCode,
            "nonce",
            partnerNonce!!
        )

        // remove the pkce query params
        val uriNoPkce = UriUtils.removeQueryParameter(
            UriUtils.removeQueryParameter(
                uriWithNonce,
                "code_challenge"
            ),
            "code_challenge_method"
        )
        return uriNoPkce.toString()
    }

    internal open fun isDcrClientIdMissing(): Boolean {
        val dcrClientId = AppStorage.AppPrefs.getSharedPreferences(this).getString("dcr_client_id", null)
        return dcrClientId.isNullOrEmpty()
    }

    internal open fun getCurrentUserName(context: Context): String? {
        return SessionStore.getUserName(context)
    }

    /**
     * Handle partner auth activity callback
     *
     * @param requestCode  request code indicating launching activity
     * @param resultCode   result code for activity
     * @param data         intent returned from activity
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_CANCELED is passed through as the result code, and any code other than OK or
        // CANCELED becomes 9001.
        when (resultCode) {
            Activity.RESULT_OK -> handleResult(data)
            Activity.RESULT_CANCELED -> {
                Telemetry.getInstance().logWithCode("phnx_pca_error", resultCode, "Result cancelled")
                finishWithResult(resultCode, null)
            }
            else -> {
                Telemetry.getInstance().logWithCode("phnx_pca_error", 9001, "Unknown error")
                finishWithResult(9001, null)
            }
        }
    }

    /**
     * Handles the result of partner auth
     * @param result  intent returned from activity
     */
    internal open fun handleResult(result: Intent?) {
        // A result with no data URI finishes with 3003 and passes the intent through unchanged.
        if (result?.data == null) {
            Telemetry.getInstance().logWithCode("phnx_pca_error", 3003, "Empty returned result")
            finishWithResult(3003, result)
            return
        }

        // Handle error
        if (result.data!!.queryParameterNames.contains("error")) {
            val error = result.data!!.getQueryParameter("error")
            // Only access_denied maps to 3002; every other error value becomes 9001.
            if (error == "access_denied") {
                Telemetry.getInstance().logWithCode("phnx_pca_error", 3002, "Access denied")
                finishWithResult(3002, result)
            } else {
                Telemetry.getInstance().logWithCode("phnx_pca_error", 9001, "Received error $error")
                finishWithResult(9001, result)
            }
            return
        }

        // Expect received partner code
        if (result.data!!.queryParameterNames.contains("partner_code")) {
            val code = result.data!!.getQueryParameter("partner_code")
            val responseString = PartnerAuthHelper.readResponse(this, code.toString())
            if (!responseString.isNullOrBlank()) {
                val partnerAuthResponse = PartnerAuthResponse(responseString)

                // Only a response with both auth code and state is a success
                if (partnerAuthResponse.authCode() != null && partnerAuthResponse.state() != null) {
                    val intent = Intent()
                    intent.putExtra("com.quatador.mobile.phoenix.accounts.key_auth_code", partnerAuthResponse.authCode())
                    intent.putExtra("com.quatador.mobile.phoenix.accounts.key_state", partnerAuthResponse.state())

                    Telemetry.getInstance().logEvent("phnx_pca_success", null)

                    finishWithResult(Activity.RESULT_OK, intent)
                    return
                }
            }
        }

        // Reached when there is no partner_code, the response is blank, or it lacks an auth code
        // or a state.
        Telemetry.getInstance().logWithCode("phnx_pca_error", 3003, "Unable to read response")
        finishWithResult(3003, result)
    }

    internal open fun finishWithResult(result: Int, data: Intent?) {
        setResult(result, data)
        finish()
    }

    /**
     * Makes sure there is a valid decryption key for PCA so we can decrypt the partner code
     */
    internal open fun hasValidDecryptionKey(): Boolean {
        return PartnerAuthHelper.hasDecryptionKey(this)
    }

    /**
     * Convert scope array to string
     *
     * The scopes are joined together into one string with scopes separated by spaces.
     *
     * @param scopes   base scopes
     * @return scopes joined together
     */
    internal open fun joinScopes(scopes: Array<String>): String {
        // LinkedHashSet drops duplicates but keeps first-seen order, so ["a", "b", "a"] becomes "a
        // b". An empty scope throws IllegalArgumentException, and an empty array gives an empty
        // string.
        val scopeSet = LinkedHashSet<String>()
        for (scope in scopes) {
            require(!TextUtils.isEmpty(scope)) { "individual scopes cannot be null or empty" }
            scopeSet.add(scope)
        }
        return if (scopeSet.isEmpty()) {
            ""
        } else TextUtils.join(" ", scopeSet)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(LAUNCHED, launched)
    }

    override fun finish() {
        super.finish()
        // The fade transition applies to every exit, including the error results.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
