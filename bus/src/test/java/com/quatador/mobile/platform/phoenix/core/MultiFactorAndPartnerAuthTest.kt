/*
 * Drives the multi-factor and partner auth screens under Robolectric against the local sign-in
 * server from LoginServerRule. Each flow has two activities: an outer screen that starts a web
 * page for a result, and the page, which the test builds from the intent the outer screen started.
 * The test answers the page by posting its form to the server and handing the redirect to
 * openOutside. It then passes the page's result code and intent back to the outer screen with
 * receiveResult. Partner redirects also pass through RedirectUriReceiverActivity, which delivers a
 * new intent back to the page.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Multi-factor auth (challenge, account upgrade) and partner auth against the sign-in stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MultiFactorAndPartnerAuthTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule
    val server = LoginServerRule()

    /** A challenge passed on the server's page renews the account's credentials and ends with the server's result. */
    @Test
    fun aPassedChallengeRenewsTheAccount() {
        SignInFlow.signIn("alice", "wonder1")
        // Reads the access token before the challenge, so a renewal shows up as a different value.
        val token = (AccountManager.getInstance(app).getAccount("alice") as AccountBase).accessToken
        val (mfa, page) = openMfa(CHALLENGE)
        // The page loads the server's challenge page for the signed-in user, which the test
        // fetches here to check its text.
        val url = shadowOf(page.webView).lastLoadedUrl
        assertTrue(fetch(url).contains("Confirm it is you, alice"))
        // Posting the right password makes the server answer with a redirect, and the page follows
        // it.
        answer(page, "password=wonder1")
        val result = endMfa(mfa, page)
        assertEquals(Activity.RESULT_OK, result.first)
        // The server reports a passed challenge as resultFromServer 0. The default of -1 tells a
        // missing extra apart from that value.
        assertEquals(0, result.second!!.getIntExtra("resultFromServer", -1))
        assertNotEquals(token, (AccountManager.getInstance(app).getAccount("alice") as AccountBase).accessToken)
    }

    /** The page's answers: a failed challenge (7900 with the server's result), an upgrade, Not now, and events without a number. */
    @Test
    fun theMfaScreenTurnsThePagesAnswersIntoResults() {
        SignInFlow.signIn("alice", "wonder1")
        val (mfa, page) = openMfa(CHALLENGE)
        // A wrong password ends the screen with code 7900, and resultFromServer carries the
        // server's 1.
        answer(page, "password=nope")
        val result = endMfa(mfa, page)
        assertEquals(7900, result.first)
        assertEquals(1, result.second!!.getIntExtra("resultFromServer", -1))

        // mfaIntent sends the upgrade type unchanged, unlike the challenge type. The page's action
        // and web view tag follow the type.
        openMfa("upgrade").let { (upgrade, upgradePage) ->
            assertEquals("phoenix_account_upgrade", upgradePage.intent.action)
            assertEquals("account_upgrade_webview", upgradePage.webView.tag)
            answer(upgradePage, "password=wonder1")
            assertEquals(Activity.RESULT_OK, endMfa(upgrade, upgradePage).first)
        }

        // cancel=1 is the Not now answer, which ends the screen as cancelled.
        openMfa(CHALLENGE).let { (cancelled, cancelledPage) ->
            answer(cancelledPage, "cancel=1")
            assertEquals(Activity.RESULT_CANCELED, endMfa(cancelled, cancelledPage).first)
        }

        openMfa(CHALLENGE).let { (other, otherPage) ->
            otherPage.openOutside(Uri.parse(BaseWebActivity.getActionUrl(app) + "done"))
            assertFalse(otherPage.isFinishing)
            otherPage.openOutside(Uri.parse(BaseWebActivity.getActionUrl(app) + "done?result=verified"))
            assertEquals(-746, shadowOf(otherPage).resultCode)
            assertEquals(9001, endMfa(other, otherPage).first)
        }

        // A challenge for an account not on the device ends with 9001.
        val (unknown, unknownPage) = openMfa(CHALLENGE, user = "bob")
        // The second user is not signed in on the device, so even the right password ends with
        // 9001.
        answer(unknownPage, "password=builder2")
        assertEquals(9001, endMfa(unknown, unknownPage).first)
    }

    /** Without a registered client no page opens (5000); a re-created screen does not open its page again; the page keeps its saved address. */
    @Test
    fun theMfaScreensKeepTheirStateAndNeedARegisteredClient() {
        // Nobody has signed in, so no client is registered. The screen ends with 5000 at once and
        // starts no page.
        val screen = Robolectric.buildActivity(MultiFactorAuthActivity::class.java, mfaIntent(CHALLENGE, "alice")).setup()
        assertEquals(5000, shadowOf(screen.get()).resultCode)
        assertNull(shadowOf(app).nextStartedActivity)

        SignInFlow.signIn("alice", "wonder1")
        // After sign-in, the first setup starts the page. After recreate, nextStartedActivity
        // stays empty, so the page is not started a second time.
        val mfa = Robolectric.buildActivity(MultiFactorAuthActivity::class.java, mfaIntent(CHALLENGE, "alice")).setup()
        val web = shadowOf(app).nextStartedActivity
        mfa.recreate()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("alice", mfa.get().getUserName())

        // A saved_url in the state bundle takes precedence over the intent's address when the page
        // is created from saved state.
        val state = Bundle().apply { putString("saved_url", "https://login.account.example/mfa/challenge?step=2") }
        val page = Robolectric.buildActivity(MultiFactorAuthWebActivity::class.java, web).create(state).get()
        assertEquals("https://login.account.example/mfa/challenge?step=2", shadowOf(page.webView).lastLoadedUrl)
        assertEquals("mfa_challenge_webview", page.webView.tag)
        // An extra_url of only whitespace counts as blank, and the page finishes as it is created.
        val blank = Robolectric.buildActivity(MultiFactorAuthWebActivity::class.java, Intent(web).putExtra("extra_url", " ")).create().get()
        assertTrue(blank.isFinishing)
        // A partner page started without the partner extras finishes at once.
        val partnerPage = Robolectric.buildActivity(PartnerAuthWebActivity::class.java, Intent(app, PartnerAuthWebActivity::class.java)).create().get()
        assertTrue(partnerPage.isFinishing)
    }

    /** The signed-in user allows a partner on the server's page: the partner gets the server's auth code and its state back. */
    @Test
    fun aPartnerGetsAnAuthCodeForTheSignedInUser() {
        SignInFlow.signIn("alice", "wonder1")
        val (partner, page) = openPartnerAuth()
        // The page's address carries the partner response type and the nonce that was passed in.
        // The scopes openid, trips, openid arrive joined as "openid trips" with the duplicate
        // dropped, and there is no code_challenge.
        val url = Uri.parse(shadowOf(page.get().webView).lastLoadedUrl)
        assertEquals("partner_code", url.getQueryParameter("response_type"))
        assertEquals("n-1", url.getQueryParameter("nonce"))
        assertEquals("openid trips", url.getQueryParameter("partner_scope"))
        assertNull(url.getQueryParameter("code_challenge"))
        assertTrue(fetch(url.toString()).contains("Sign in to tripplanner"))
        // Posting the user name is the allow answer. The redirect location in the server's answer
        // goes to endPartnerAuth.
        val result = endPartnerAuth(partner, page, SignInFlow.postForm(url.toString(), "username=alice"))
        assertEquals(Activity.RESULT_OK, result.first)
        // The state s-1 from partnerIntent comes back unchanged, next to a non-empty auth code.
        assertEquals("s-1", result.second!!.getStringExtra("com.quatador.mobile.phoenix.accounts.key_state"))
        assertTrue(!result.second!!.getStringExtra("com.quatador.mobile.phoenix.accounts.key_auth_code").isNullOrEmpty())
    }

    /** Partner auth's result codes: no user 3001, no client 3004, no key 3005, denied 3002, other errors 9001, unreadable codes 3003, cancel; a re-created screen does not start the page again. */
    @Test
    fun partnerAuthEndsWithItsResultCodes() {
        assertEquals(3001, shadowOf(Robolectric.buildActivity(PartnerAuthActivity::class.java, partnerIntent()).setup().get()).resultCode)
        SignInFlow.signIn("alice", "wonder1")
        val prefs = AppStorage.AppPrefs.getSharedPreferences(app)
        // The registered client id is saved and then removed to produce 3004. It is put back with
        // the next step.
        val clientId = prefs.getString("dcr_client_id", null)
        prefs.edit().remove("dcr_client_id").commit()
        assertEquals(3004, shadowOf(Robolectric.buildActivity(PartnerAuthActivity::class.java, partnerIntent()).setup().get()).resultCode)
        // With the client id restored and the private key removed, the screen ends with 3005. The
        // key is restored afterwards, so the later flows succeed.
        val key = prefs.getString("dcrPrivateKey", null)
        prefs.edit().putString("dcr_client_id", clientId).remove("dcrPrivateKey").commit()
        assertEquals(3005, shadowOf(Robolectric.buildActivity(PartnerAuthActivity::class.java, partnerIntent()).setup().get()).resultCode)
        prefs.edit().putString("dcrPrivateKey", key).commit()

        openPartnerAuth().let { (partner, page) ->
            val url = shadowOf(page.get().webView).lastLoadedUrl
            // Posting deny=1 on the page produces the denial redirect, which ends with 3002.
            assertEquals(3002, endPartnerAuth(partner, page, SignInFlow.postForm(url, "deny=1")).first)
        }
        // Builds redirects by hand on the app's redirect URI. A server error maps to 9001. A
        // partner_code the screen cannot read maps to 3003, and a redirect with state but no code
        // also maps to 3003.
        val redirect = AppConfig.getRedirectUri(app)
        for ((answer, code) in listOf("$redirect?error=server_error" to 9001, "$redirect?partner_code=bm90LWVuY3J5cHRlZA" to 3003, "$redirect?state=s-1" to 3003)) {
            val (partner, page) = openPartnerAuth()
            assertEquals(code, endPartnerAuth(partner, page, answer).first)
        }
        // The page finishes without setting a result, and RESULT_CANCELED handed to the partner
        // screen is passed on as its own result.
        val (partner, page) = openPartnerAuth()
        page.get().finish()
        shadowOf(partner.get()).receiveResult(page.get().intent, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(partner.get()).resultCode)

        val again = Robolectric.buildActivity(PartnerAuthActivity::class.java, partnerIntent()).setup()
        // Takes the first setup's page start out of the queue, so after recreate the queue must be
        // empty.
        shadowOf(app).nextStartedActivity
        again.recreate()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Builds the multi-factor intent. The challenge type goes out as the library's internal
     * challenge value and other types go out unchanged. The page address names the type and
     * carries the user as login_hint.
     */
    private fun mfaIntent(type: String, user: String) = Intent(app, MultiFactorAuthActivity::class.java)
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalUsername", user)
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalType", if (type == CHALLENGE) "com.quatador.mobile.platform.phoenix.core_Challenge" else type)
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalMfaUrl", "https://login.account.example/mfa/$type?login_hint=$user")

    /** The multi-factor screen and the page it opened. */
    private fun openMfa(type: String, user: String = "alice"): Pair<MultiFactorAuthActivity, MultiFactorAuthWebActivity> {
        // Builds the screen, checks that it started MultiFactorAuthWebActivity, and builds that
        // page from the started intent.
        val mfa = Robolectric.buildActivity(MultiFactorAuthActivity::class.java, mfaIntent(type, user)).setup().get()
        val web = shadowOf(app).nextStartedActivity
        assertEquals(MultiFactorAuthWebActivity::class.java.name, web.component!!.className)
        return mfa to Robolectric.buildActivity(MultiFactorAuthWebActivity::class.java, web).setup().get()
    }

    /** The page's result handed to the multi-factor screen; gives the screen's result. */
    private fun endMfa(mfa: MultiFactorAuthActivity, page: MultiFactorAuthWebActivity): Pair<Int, Intent?> {
        // The page must already be finishing after its answer. The screen finishes some time after
        // receiving the result, so the test polls for that before reading the result.
        assertTrue(page.isFinishing)
        shadowOf(mfa).receiveResult(page.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        SignInFlow.await { mfa.isFinishing }
        return shadowOf(mfa).resultCode to shadowOf(mfa).resultIntent
    }

    /**
     * The partner request: client id, redirect URL, nonce n-1, state s-1, and scopes with openid
     * listed twice, which the page's partner_scope shows once.
     */
    private fun partnerIntent() = Intent(app, PartnerAuthActivity::class.java)
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerClientId", "tripplanner")
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerRedirectUrl", "https://trips.example/callback")
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerNonce", "n-1")
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerState", "s-1")
            .putExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerScopes", arrayOf("openid", "trips", "openid"))

    /**
     * Returns controllers rather than activities, so callers can finish, recreate or deliver new
     * intents.
     */
    private fun openPartnerAuth(): Pair<org.robolectric.android.controller.ActivityController<PartnerAuthActivity>, org.robolectric.android.controller.ActivityController<PartnerAuthWebActivity>> {
        val partner = Robolectric.buildActivity(PartnerAuthActivity::class.java, partnerIntent()).setup()
        val web = shadowOf(app).nextStartedActivity
        assertEquals("phoenix_partner_auth", web.action)
        return partner to Robolectric.buildActivity(PartnerAuthWebActivity::class.java, web).setup()
    }

    /** The page follows the server's redirect to the app's receiver, which hands it back to the page; gives the partner screen's result. */
    private fun endPartnerAuth(partner: org.robolectric.android.controller.ActivityController<PartnerAuthActivity>,
                               page: org.robolectric.android.controller.ActivityController<PartnerAuthWebActivity>, location: String): Pair<Int, Intent?> {
        // openOutside hands the redirect out, which starts RedirectUriReceiverActivity. That
        // activity starts the page again, and newIntent delivers the redirect so the page can read
        // it and set its result.
        page.get().openOutside(Uri.parse(location))
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val back = shadowOf(app).nextStartedActivity
        assertEquals(PartnerAuthWebActivity::class.java.name, back.component!!.className)
        page.newIntent(back)
        shadowOf(partner.get()).receiveResult(page.get().intent, shadowOf(page.get()).resultCode, shadowOf(page.get()).resultIntent)
        return shadowOf(partner.get()).resultCode to shadowOf(partner.get()).resultIntent
    }

    /** The page's form sent as its browser would, and the answer's redirect followed on the page. */
    private fun answer(page: BaseWebActivity, form: String) = page.openOutside(Uri.parse(SignInFlow.postForm(shadowOf(page.webView).lastLoadedUrl, form)))

    /**
     * Maps the address onto the local server with AppConfig.toServer before reading the response
     * body as text.
     */
    private fun fetch(url: String): String = URL(AppConfig.toServer(url)).readText()

    /**
     * CHALLENGE is the short type name used in page addresses. mfaIntent sends it as the library's
     * internal challenge type.
     */
    private companion object {
        const val CHALLENGE = "challenge"
    }
}
