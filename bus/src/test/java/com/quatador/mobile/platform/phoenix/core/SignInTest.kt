/*
 * Robolectric tests of the account library's sign-in and of the screens built on it, run against
 * the login server that the rule provides. Most tests first sign in through the shared SignInFlow
 * helper, which drives AuthActivity and returns it. They then read the outcome from
 * AccountManager, CurrentAccount and the activities that were started. Token requests and other
 * asynchronous work are waited for with await, because none of it can be assumed done when a call
 * returns.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import org.robolectric.shadows.ShadowLog

/** Sign-in through the library against the sign-in stand-in, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A JUnit rule, so the server it holds is set up around every test method.
     */
    @get:Rule
    val server = LoginServerRule()

    @Before
    fun setUp() {
        // Prints Android log output, such as the library's error logs, to standard output while
        // the tests run.
        ShadowLog.stream = System.out
    }

    @Test
    fun signInStoresTheAccountAndMakesItCurrent() {
        val auth = signIn("alice", "wonder1")
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertEquals("alice", shadowOf(auth).resultIntent.getStringExtra("username"))
        // The name and e-mail are set from the server's answer; isActive also needs a non-empty
        // refresh token, not only the active flag.
        val account = AccountManager.getInstance(app).getAccount("alice")
        assertEquals("Alice", account.displayName)
        assertEquals("alice@mail.account.example", account.email)
        assertTrue(account.isActive)
        assertEquals("alice", CurrentAccount.get(app))
    }

    /** From the app: sign-in through PhoenixActivity, a second account, the switcher switching back. */
    @Test
    fun theAppSignsInAndSwitchesAccounts() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val appAccounts = com.quatador.mobile.client.android.abu.bus.core.account.AccountManager.getInstance(app)
        var ran = false
        // Before any sign-in, withAccount must not run its block; after the sign-in below, it
        // must.
        appAccounts.withAccount(host) { ran = true }
        assertFalse(ran)
        appAccounts.signIn(host)
        // signIn starts PhoenixActivity, which in turn starts the authorize intent; the helper
        // completes that AuthActivity, and its result is handed back to PhoenixActivity, which
        // must then finish.
        val phoenix = Robolectric.buildActivity(PhoenixActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val authIntent = shadowOf(app).nextStartedActivity
        val auth = signIn("alice", "wonder1", authIntent)
        shadowOf(phoenix).receiveResult(authIntent, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        assertTrue(phoenix.isFinishing)
        appAccounts.withAccount(host) { ran = true }
        assertTrue(ran)

        signIn("bob", "builder2")
        assertEquals("bob", appAccounts.currentAccount(app)?.userName)
        val switcher = Robolectric.buildActivity(AccountSwitcherActivity::class.java, AccountSwitcherActivity.IntentBuilder().build(app)).setup().get()
        val list = switcher.findViewById<RecyclerView>(switcherres.Ids.recycler_view)
        // measure(0, 0) passes UNSPECIFIED specs; the layout call that follows is what creates the
        // row holders.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // With alice and bob signed in, the switcher lists four rows; row 0 is alice's, since
        // clicking it makes her current again once the main looper is idle.
        assertEquals(4, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("alice", appAccounts.currentAccount(app)?.userName)
        assertTrue(switcher.isFinishing)
    }

    /** Manage accounts: remove one, switch the other off and on again; without its session, switching on asks to sign in. */
    @Test
    fun manageAccountsRemovesSwitchesOffAndOnAndAsksToSignInWithoutASession() {
        signIn("alice", "wonder1")
        signIn("bob", "builder2")
        val manage = Robolectric.buildActivity(ManageAccountsActivity::class.java, ManageAccountsIntentBuilder().setup().build(app)).setup().get()
        val list = manage.findViewById<RecyclerView>(ViewIds.account_list)
        fun row(position: Int): android.view.View {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        assertEquals(3, list.adapter!!.itemCount)

        manage.enterEditMode()
        // Row 1 is bob's: after the dialog is confirmed, one account is left, no account is
        // current (bob signed in last), and alice is still found below.
        row(1).findViewById<android.view.View>(ViewIds.account_remove).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(IdResources.phoenix_dialog_button).performClick()
        await { AccountManager.getInstance(app).accounts.size == 1 }
        await { CurrentAccount.get(app) == null }
        manage.exitEditMode()

        // The toggle switches alice off, on and off again; toggleOff drops the access token at
        // once, while toggleOn first refreshes at the server, which is why each step waits.
        row(0).findViewById<android.widget.CompoundButton>(ViewIds.account_toggle).performClick()
        await { !AccountManager.getInstance(app).getAccount("alice").isActive }
        row(0).findViewById<android.widget.CompoundButton>(ViewIds.account_toggle).performClick()
        await { AccountManager.getInstance(app).getAccount("alice").isActive }
        row(0).findViewById<android.widget.CompoundButton>(ViewIds.account_toggle).performClick()
        await { !AccountManager.getInstance(app).getAccount("alice").isActive }
        (AccountManager.getInstance(app).getAccount("alice") as AccountBase).refreshToken = "revoked"
        row(0).findViewById<android.widget.CompoundButton>(ViewIds.account_toggle).performClick()
        await { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(IdResources.phoenix_dialog_title)?.text == app.getString(StringResources.account_error) }
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(IdResources.phoenix_dialog_button).performClick()
        // The dialog's button must start the sign-in again for a result, with alice passed as the
        // login_hint query parameter.
        val again = shadowOf(manage).nextStartedActivityForResult
        assertEquals(AuthActivity::class.java.name, again.intent.component!!.className)
        assertEquals("alice", (again.intent.getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams") as Map<*, *>)["login_hint"])
    }

    /** The switcher's avatar opens the account's member-centre page with its crumb; the page's done link ends it. */
    @Test
    fun theMemberCentreOpensTheAccountsPageAndEndsWhenDone() {
        signIn("alice", "wonder1")
        val switcher = Robolectric.buildActivity(AccountSwitcherActivity::class.java, AccountSwitcherActivity.IntentBuilder().build(app)).setup().get()
        val list = switcher.findViewById<RecyclerView>(switcherres.Ids.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // The avatar starts the member-centre screen, whose WebView must load the personal info
        // page with the account's tcrumb.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(switcherres.Ids.account_avatar).performClick()
        val page = Robolectric.buildActivity(MemberCenterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val url = Uri.parse(shadowOf(page.webView).lastLoadedUrl)
        assertEquals("https://login.account.example/account/personalinfo", url.buildUpon().clearQuery().build().toString())
        val crumb = (AccountManager.getInstance(app).getAccount("alice") as AccountBase).tcrumb
        assertTrue(!crumb.isNullOrEmpty())
        assertEquals(crumb, url.getQueryParameter("tcrumb"))
        // Opening the done link the page was given ends the screen.
        page.openOutside(Uri.parse(url.getQueryParameter("done")))
        assertTrue(page.isFinishing)
    }

    /** Terms and privacy: the server's link for the asked page opens in a browser tab, also after a recreation; coming back ends the screen. */
    @Test
    fun termsAndPrivacyOpensTheServersLink() {
        val intent = Intent(app, TermsAndPrivacyActivity::class.java)
                .putExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.LegalLaunchType", 101)
        val screen = Robolectric.buildActivity(TermsAndPrivacyActivity::class.java, intent).setup()
        // The screen fetches the server's link asynchronously, so the test waits until the browser
        // tab's activity is started.
        await { shadowOf(app).peekNextStartedActivity() != null }
        val tab = shadowOf(app).nextStartedActivity
        assertTrue(tab.data.toString().matches(Regex("https://login.account.example/legal/[^/]+/privacy")))
        // Pausing and resuming, as when coming back from the tab, must finish the screen.
        screen.pause().resume()
        assertTrue(screen.get().isFinishing)

        // recreated before the link came (its saved state without the flag), the screen fetches it again
        Robolectric.buildActivity(TermsAndPrivacyActivity::class.java, intent).create(android.os.Bundle()).start().resume()
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(tab.data, shadowOf(app).nextStartedActivity.data)
    }

    /** From the app: the account key opens the current account's authorize page with its crumb. */
    @Test
    fun theAccountKeyOpensTheCurrentAccountsPage() {
        signIn("alice", "wonder1")
        val crumb = (AccountManager.getInstance(app).getAccount("alice") as AccountBase).tcrumb
        // startAccountKey goes through PhoenixActivity, which starts AccountKeyActivity; that page
        // must stay open and load the authorize page with the account's crumb.
        PhoenixActivity.startAccountKey(app)
        Robolectric.buildActivity(PhoenixActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val page = Robolectric.buildActivity(AccountKeyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(!page.isFinishing)
        val url = Uri.parse(shadowOf(page.webView).lastLoadedUrl)
        assertEquals("https://login.account.example/account/module/authorize", url.buildUpon().clearQuery().build().toString())
        assertEquals(crumb, url.getQueryParameter("tcrumb"))
    }

    /** The cookie broadcast: another app's fsc cookie is kept, and an ask without a value gets the kept one. */
    @Test
    fun theCookieBroadcastSharesTheFscCookie() {
        // Sends an ordered broadcast with the given extras and returns the result extras as the
        // final receiver sees them; idling the main looper delivers the broadcast before the
        // result is read.
        fun broadcast(extras: android.os.Bundle): android.os.Bundle? {
            var result: android.os.Bundle? = null
            val back = object : android.content.BroadcastReceiver() {
                override fun onReceive(context: android.content.Context, intent: Intent) { result = getResultExtras(true) }
            }
            app.sendOrderedBroadcast(Intent("com.yahoo.android.account.cookie"), null, back, null, 0, null, extras)
            shadowOf(Looper.getMainLooper()).idle()
            return result
        }
        // The cn extra names the cookie and cv gives its value; a later ask without cv must get
        // the kept value back under the key fsc.
        broadcast(android.os.Bundle().apply { putString("cn", "fsc"); putString("cv", "cookie1") })
        assertEquals("cookie1", (AccountManager.getInstance(app) as AccountManager).fsc)
        assertEquals("cookie1", broadcast(android.os.Bundle().apply { putString("cn", "fsc") })!!.getString("fsc"))
    }

    /** The system's authenticator: the declared service binds, adding an account opens the sign-in, a token is the account's. */
    @Test
    fun theAuthenticatorServiceSignsInAndGivesTheAccountsToken() {
        val bind = Intent(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.packageName)
        // single() fails unless exactly one service in this package answers the authenticator
        // intent, and that service must be AuthenticatorService.
        assertEquals(AuthenticatorService::class.java.name, app.packageManager.queryIntentServices(bind, 0).single().serviceInfo.name)
        val service = Robolectric.buildService(AuthenticatorService::class.java, bind).create().get()
        assertTrue(service.onBind(bind) != null)
        val authenticator = ServiceAuthenticator(service)
        // Adding an account of the app's account type returns an intent to AuthActivity in the
        // result bundle instead of signing in directly.
        val added = authenticator.addAccount(null, app.getString(com.quatador.mobile.client.android.abu.bus.R.string.phoenix_account_type), null, null, null)
        val signIn = added.getParcelable<Intent>(android.accounts.AccountManager.KEY_INTENT)!!
        assertEquals(AuthActivity::class.java.name, signIn.component!!.className)

        signIn("alice", "wonder1")
        // The token for a signed-in account name is its current access token; for carol, who never
        // signed in, the answer is a bad-authentication error code.
        val token = authenticator.getAuthToken(null, android.accounts.Account("alice", "t"), null, null)
        assertEquals(AccountManager.getInstance(app).getAccount("alice").getAccessToken(app), token.getString(android.accounts.AccountManager.KEY_AUTHTOKEN))
        val refused = authenticator.getAuthToken(null, android.accounts.Account("carol", "t"), null, null)
        assertEquals(android.accounts.AccountManager.ERROR_CODE_BAD_AUTHENTICATION, refused.getInt(android.accounts.AccountManager.KEY_ERROR_CODE))
    }

    @Test
    fun aRedirectWithAnotherStateIsRefused() {
        // The redirect is rewritten to carry a different state value, so it no longer matches the
        // request; the sign-in must show an error dialog, store no account and leave AuthActivity
        // open.
        val auth = signIn("alice", "wonder1", Intent(app, AuthActivity::class.java)) { redirect: Uri ->
            Uri.parse(redirect.toString().replace(Regex("state=[^&]*"), "state=forged"))
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AccountManager.getInstance(app).accounts.isEmpty())
        assertNull(CurrentAccount.get(app))
        assertTrue(!auth.isFinishing)
    }

    @Test
    fun refreshGetsANewAccessTokenOnlyWithAValidRefreshToken() {
        signIn("bob", "builder2")
        val account = AccountManager.getInstance(app).getAccount("bob") as AccountBase
        val first = account.getAccessToken(app)
        // A successful refresh stores a new access token. An unknown refresh token gets the
        // server's invalid-grant error, and a null one fails with NO_REFRESH_TOKEN before any
        // request because isLoggedIn is false.
        assertEquals("ok", refresh(account))
        assertNotEquals(first, account.getAccessToken(app))
        account.refreshToken = "unknown"
        assertEquals("error ${net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_GRANT.code}", refresh(account))
        account.refreshToken = null
        assertEquals("error ${AuthHelper.NO_REFRESH_TOKEN}", refresh(account))
    }

    @Test
    fun registrationNeedsRedirectUrisAndGivesAClientWithAKey() {
        try {
            // Registering with no redirect URIs must throw IllegalStateException; reaching the
            // next line fails the test.
            ClientRegistration(app).register(emptyList(), false)
            throw AssertionError("registered without redirect URIs")
        } catch (expected: IllegalStateException) {
        }
        val registration = ClientRegistration(app).register(listOf(Uri.parse(AppConfig.getRedirectUri(app))), false)!!
        assertTrue(registration.clientId!!.startsWith("dcr-"))
        assertTrue(KeyStoreUtils.isDcrKeyPairAvailable(app))
        // the key's coordinates as 32 unsigned bytes each, base64url without padding
        val jwk = KeyStoreUtils.generateJwkFromPublicKey(KeyStoreUtils.getDcrKeyPair(app)!!.public).asJsonObject
        // Each coordinate is 32 bytes, which is 256 bits; at 6 bits per character that needs 43
        // base64url characters once padding is dropped.
        assertTrue(listOf("x", "y").all { jwk[it].asString.matches(Regex("[A-Za-z0-9_-]{43}")) })
    }

    /**
     * Turns the callback into a string, either ok or error with its code, and waits until one of
     * the two has run.
     */
    private fun refresh(account: AccountBase): String {
        var outcome: String? = null
        account.refreshToken(app, object : RefreshCallback {
            override fun onSuccess() { outcome = "ok" }
            override fun onError(error: Int) { outcome = "error $error" }
        })
        await { outcome != null }
        return outcome!!
    }

    /**
     * Signs in through SignInFlow; the redirect function can rewrite the redirect URI and by
     * default leaves it unchanged; the started AuthActivity is returned.
     */
    private fun signIn(user: String, password: String, authIntent: Intent = Intent(app, AuthActivity::class.java), redirect: (Uri) -> Uri = { it }): AuthActivity =
        SignInFlow.signIn(user, password, authIntent, redirect)

    private fun await(done: () -> Boolean) = SignInFlow.await(done)
}
