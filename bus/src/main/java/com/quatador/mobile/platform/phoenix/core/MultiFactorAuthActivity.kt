/*
 * Runs one multi-factor step. On a fresh start it reads the user name and request type from the
 * intent, logs an init event and starts MultiFactorAuthWebActivity for a result, passing a URL
 * built from the MFA endpoint extra plus client assertion parameters. The launched flag, user name
 * and type are kept across recreation in the saved-instance bundle, so a restored activity waits
 * for the pending result instead of launching again. onActivityResult passes RESULT_OK data to
 * handleResult: for a challenge it refreshes the account's token before finishing, and for an
 * account upgrade it returns the server result directly. Every branch after the web step ends in
 * finishWithResult, either directly or from the refresh callback.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.quatador.mobile.platform.phoenix.core.UriUtils.appendQueryParameter

/**
 * MFA Activity is the screen that hosts the MFA web ui for authentication challenges and account upgrade.
 */
@Suppress("DEPRECATION")
open class MultiFactorAuthActivity : BaseActivity() {
    /**
     * Set just before the web activity starts and saved in onSaveInstanceState, so onCreate never
     * launches the web activity twice.
     */
    private var launched = false
    private var userName: String? = null
    /**
     * Compared with the Challenge constant to choose challenge or account-upgrade handling. Any
     * other value, null included, is treated as an upgrade.
     */
    private var type: String? = null

    companion object

    /**
     * Reads the integer ResultKey returned by the web activity. 0 means success; any other value
     * is a server status, returned under resultFromServer with code 7900. Missing data or a
     * missing key gives 9001.
     */
    open fun handleResult(data: Intent?) {
        var telemetryEventName = "phnx_account_upgrade_failure"
        val requestType = "com.quatador.mobile.platform.phoenix.core_Challenge" == getType()
        if (data != null && data.hasExtra("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthWebActivity.ResultKey")) {
            val result = data.getIntExtra("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthWebActivity.ResultKey", -2983)
            if (requestType) {
                telemetryEventName = "phnx_multi_factor_authentication_failure"
                if (result == 0) {
                    val manager = AccountManager.getInstance(this)
                    // A challenge needs a user name, and the !! throws if none was set from the
                    // intent or bundle.
                    val account = manager.getAccount(getUserName()!!) as AccountBase?
                    if (account != null) {
                        val intent = Intent()
                        intent.putExtra("resultFromServer", result)
                        // For a challenge, the result is sent only after the token refresh.
                        // onError finishes with 5001 and onSuccess with RESULT_OK, both through
                        // runOnUiThread so the finish happens on the main thread whatever thread
                        // calls back.
                        account.refreshToken(this, object : RefreshCallback {
                            override fun onError(error: Int) {
                                Telemetry.getInstance().logWithCode("phnx_multi_factor_authentication_failure", 5001, "Failed to refresh user creds")
                                runOnUiThread {
                                    finishWithResult(5001, intent)
                                }
                            }

                            override fun onSuccess() {
                                Telemetry.getInstance().logEvent("phnx_multi_factor_authentication_success", null)
                                runOnUiThread {
                                    finishWithResult(Activity.RESULT_OK, intent)
                                }
                            }
                        })
                    } else {
                        Telemetry.getInstance().logWithCode(telemetryEventName, 9001, "Unknown error")
                        finishWithResult(9001, null)
                    }
                } else {
                    Telemetry.getInstance().logWithCode(telemetryEventName, result, "Check status code for returned result from server")
                    finishWithServerError(result)
                }
            } else { // account upgrade so just return result back to client
                // An upgrade skips the refresh and returns the server result straight away.
                if (result == 0) {
                    val upgradeIntent = Intent()
                    upgradeIntent.putExtra("resultFromServer", result)
                    Telemetry.getInstance().logEvent("phnx_account_upgrade_success", null)
                    finishWithResult(Activity.RESULT_OK, upgradeIntent)
                } else {
                    Telemetry.getInstance().logWithCode(telemetryEventName, result, "Check status code for returned result from server")
                    finishWithServerError(result)
                }
            }
        } else {
            // The same type check as above picks the event name, because requestType is scoped to
            // the other branch.
            if ("com.quatador.mobile.platform.phoenix.core_Challenge" == getType()) {
                telemetryEventName = "phnx_multi_factor_authentication_failure"
            }
            Telemetry.getInstance().logWithCode(telemetryEventName, 9001, "Unknown error")
            finishWithResult(9001, null)
        }
    }

    open fun launchWebActivity() {
        // DCR failure
        if (isDcrClientIdMissing()) {
            var telemetryEventName = "phnx_account_upgrade_failure"
            if ("com.quatador.mobile.platform.phoenix.core_Challenge" == getType()) {
                telemetryEventName = "phnx_multi_factor_authentication_failure"
            }
            Telemetry.getInstance().logWithCode(telemetryEventName, 5000, "No DCR client ID")
            finishWithResult(5000, null)
        } else {
            val intent = Intent(this, MultiFactorAuthWebActivity::class.java)
            intent.putExtra("userName", getUserName())
            intent.putExtra("com.quatador.mobile.platform.phoenix.core_internalType", getType())
            intent.putExtra("extra_url", buildMfaUrl())
            // Marked as launched before the start, so a state save taken while the web activity
            // runs keeps onCreate from relaunching it.
            setLaunched(true)
            if ("com.quatador.mobile.platform.phoenix.core_Challenge" == getType()) {
                intent.action = "phoenix_mfa_challenge"
            } else {
                intent.action = "phoenix_account_upgrade"
            }
            // onActivityResult does not check this request code, so any result delivered to this
            // activity is handled as the web result.
            startActivityForResult(intent, 10002)
        }
    }

    /**
     * Every finish, including those from finishWithResult, replaces the default transition with a
     * fade.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Build url and append client assertion params
    open fun buildMfaUrl(): String {
        // fetches mfa endpoint url from intent extras
        val rawUrl = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalMfaUrl")
        // The assertion parameters come from the auth request URI built by buildDoneUri, not from
        // the intent.
        val mfaUrl = Uri.parse(rawUrl)
        val doneUri = buildDoneUri()
        // The !! calls below throw if the built URI lacks any of these three parameters.
        val clientId = doneUri.getQueryParameter("client_id")
        val clientAssertion = doneUri.getQueryParameter("client_assertion")
        val clientAssertionType = doneUri.getQueryParameter("client_assertion_type")
        // construct done url
        val doneUrl = Uri.parse(mobileExchangeUrl2).buildUpon().appendPath("done").toString()

        // append query params to mfa endpoint url
        return appendQueryParameter(appendQueryParameter(appendQueryParameter(appendQueryParameter(mfaUrl, "client_id", clientId!!), "client_assertion", clientAssertion!!), "client_assertion_type", clientAssertionType!!), "done", doneUrl).toString()
    }

    open fun buildDoneUri(): Uri {
        // A new AuthHelper with an empty parameter map supplies the request builder, so each call
        // builds a fresh URI.
        val urlBuilder = AuthHelper(this, HashMap()).authRequestBuilder
        return urlBuilder.build().toUri()
    }

    /**
     * Read through BaseWebActivity.getActionUrl on every access rather than cached.
     */
    open val mobileExchangeUrl2: String
        get() = BaseWebActivity.getActionUrl(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val telemetryEventName = if ("com.quatador.mobile.platform.phoenix.core_Challenge" == getType())
            "phnx_multi_factor_authentication_failure" else "phnx_account_upgrade_failure"
        // RESULT_CANCELED is passed on as it is, with no data. Any other non-OK code becomes 9001,
        // including -746, which the web activity sets for a non-numeric result.
        when (resultCode) {
            Activity.RESULT_OK -> handleResult(data)
            Activity.RESULT_CANCELED -> {
                Telemetry.getInstance().logWithCode(telemetryEventName, resultCode, "Result cancelled")
                finishWithResult(resultCode, null)
            }
            else -> {
                Telemetry.getInstance().logWithCode(telemetryEventName, 9001, "Unknown error")
                finishWithResult(9001, null)
            }
        }
    }

    /**
     * Both null and empty values count as missing.
     */
    open fun isDcrClientIdMissing(): Boolean {
        val dcrClientId = AppStorage.AppPrefs.getSharedPreferences(this).getString("dcr_client_id", null)
        return TextUtils.isEmpty(dcrClientId)
    }

    /**
     * 7900 tells the caller to read the server's own code from resultFromServer.
     */
    open fun finishWithServerError(result: Int) {
        val data = Intent()
        data.putExtra("resultFromServer", result)
        finishWithResult(7900, data)
    }

    open fun finishWithResult(result: Int, data: Intent?) {
        setResult(result, data)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.MULTI_FACTOR_AUTH)
        // Restored state takes precedence over the intent extras, and the init event is logged
        // only on a fresh start.
        if (savedInstanceState != null) {
            setLaunched(savedInstanceState.getBoolean("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.Launched"))
            setUserName(savedInstanceState.getString("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.UserName"))
            setType(savedInstanceState.getString("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.Type"))
        } else {
            setUserName(intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalUsername"))
            setType(intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalType"))
            val typeName = if ("com.quatador.mobile.platform.phoenix.core_Challenge" == getType())
                "phnx_multi_factor_authentication_init" else "phnx_account_upgrade_init"
            Telemetry.getInstance().logEvent(typeName, null)
        }
        // After recreation with launched set, the activity only waits for onActivityResult.
        if (!isLaunched()) {
            launchWebActivity()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate, or a restored activity would
        // launch again or lose its type.
        outState.putBoolean("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.Launched", isLaunched())
        outState.putString("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.UserName", getUserName())
        outState.putString("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.Type", getType())
    }

    open fun isLaunched(): Boolean {
        return launched
    }

    open fun setLaunched(launched: Boolean) {
        this.launched = launched
    }

    open fun getUserName(): String? {
        return userName
    }

    open fun setUserName(userName: String?) {
        this.userName = userName
    }

    open fun getType(): String? {
        return type
    }

    open fun setType(type: String?) {
        this.type = type
    }

}
