/*
 * Runs a single account flow for each launch. The companion start functions store an action string
 * in the extras through ReportProcessor. onCreate reads that action back and starts the matching
 * flow through one of four result launchers. Each launcher's callback reports a fixed request code
 * and the result code to AccountManager and then finishes. The account-key action waits for no
 * result: it starts its screen directly and finishes at once.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import utils.ActivityLauncher
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import bundles.ReportProcessor
import com.quatador.mobile.platform.phoenix.core.AccountKeyIntentBuilder
import com.quatador.mobile.platform.phoenix.core.AccountSwitcherActivity
import com.quatador.mobile.platform.phoenix.core.ManageAccountsIntentBuilder
import com.quatador.mobile.platform.phoenix.core.SignInIntentBuilder

/**
 * Account management operation proxy activity:
 * - companion start functions launch this activity with an action that opens a phoenix activity.
 * - handle results from phoenix activity and forward to AccountManager.
 */
@StabilityInferred(parameters = 0)
class PhoenixActivity : AppCompatActivity() {
    /**
     * The launchers are created as fields, so they are registered during construction, before the
     * activity starts, which the Activity Result API requires.
     */
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSignInResult)
    private val reSignInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onReSignInResult)
    private val managementLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onManagementResult)
    private val switcherLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSwitcherResult)

    /**
     * The fixed request codes are 100 for sign-in, 101 for management, 102 for the switcher and
     * 103 for re-sign-in.
     */
    private fun onSignInResult(result: ActivityResult) {
        handleResult(100, result)
    }

    private fun onReSignInResult(result: ActivityResult) {
        handleResult(103, result)
    }

    private fun onManagementResult(result: ActivityResult) {
        handleResult(101, result)
    }

    private fun onSwitcherResult(result: ActivityResult) {
        handleResult(102, result)
    }

    // requestCode tells AccountManager which phoenix flow returned
    private fun handleResult(requestCode: Int, result: ActivityResult) {
        val am = AccountManager.getInstance(this)
        // Only the result code is passed on; the result's data intent is not forwarded. The
        // activity finishes whatever the outcome.
        am.handleActivityResult(requestCode, result.resultCode, this)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance keeps waiting for the result of the flow it already launched.
        if (savedInstanceState != null) return
        val bundle = intent?.extras
        // When the extras are missing, the action is null and the else branch runs.
        when (bundle?.let { ReportProcessor.getAction(it) }) {
            ACTION_SIGN_IN -> signInLauncher.launch(SignInIntentBuilder().build(this))

            ACTION_RE_SIGN_IN -> {
                // With a missing or empty key the builder has no preset user name, so the flow
                // looks like a plain sign-in but reports under code 103.
                val key = intent?.extras?.let { ReportProcessor.getAccountKey(it) }
                val builder = SignInIntentBuilder()
                if (!key.isNullOrEmpty()) {
                    builder.setUserName(key)
                }
                reSignInLauncher.launch(builder.build(this))
            }

            ACTION_MANAGEMENT ->
                managementLauncher.launch(ManageAccountsIntentBuilder().setup().build(this))

            ACTION_ACCOUNT_SWITCHER ->
                switcherLauncher.launch(
                        AccountSwitcherActivity.IntentBuilder().build(this))

            ACTION_ACCOUNT_KEY -> {
                val key = AccountManager.getInstance(this).getAccountKey(this)
                // When there is no account key nothing is started, but the activity still
                // finishes.
                key?.let { startActivity(AccountKeyIntentBuilder(it).build(this)) }
                finish()
            }
            else -> { // do nothing
            }
        }
    }

    companion object {
        private const val ACTION_SIGN_IN = "action.sign.in"
        private const val ACTION_RE_SIGN_IN = "action.re.sign.in"
        private const val ACTION_MANAGEMENT = "action.management"
        private const val ACTION_ACCOUNT_SWITCHER = "action.account.switcher"
        private const val ACTION_ACCOUNT_KEY = "action.account.key"

        fun startSignIn(context: Context) {
            startPhoenix(ACTION_SIGN_IN, context)
        }

        fun startManagement(context: Context) {
            startPhoenix(ACTION_MANAGEMENT, context)
        }

        fun startAccountSwitcher(context: Context) {
            startPhoenix(ACTION_ACCOUNT_SWITCHER, context)
        }

        fun startAccountKey(context: Context) {
            startPhoenix(ACTION_ACCOUNT_KEY, context)
        }

        /**
         * The key is stored only when it is non-empty, and onCreate checks it again before using
         * it.
         */
        fun startReSignIn(context: Context, accountKey: String?) {
            val intent = Intent(context, PhoenixActivity::class.java)
            val extras = createExtras(ACTION_RE_SIGN_IN)
            if (!accountKey.isNullOrEmpty()) {
                ReportProcessor.putAccountKey(extras, accountKey)
            }
            intent.putExtras(extras)
            ActivityLauncher.start(context, intent)
        }

        private fun createExtras(action: String): Bundle {
            val bundle = Bundle()
            ReportProcessor.putAction(bundle, action)
            return bundle
        }

        /**
         * Used by every start function except re-sign-in; the extras bundle holds only the action.
         */
        private fun startPhoenix(action: String, context: Context) {
            val intent = Intent(context, PhoenixActivity::class.java)
            intent.putExtras(createExtras(action))
            ActivityLauncher.start(context, intent)
        }
    }
}
