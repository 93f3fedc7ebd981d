/*
 * Robolectric tests of the library's web-page screens: the trap page shown after sign-in, and the
 * progressive phone registration. Trap tests set the bus.login.traps system property so that the
 * sign-in answer carries a trap. They then drive TrapActivity through its shadow WebView and read
 * the telemetry written under the PhoenixTelemetry log tag. Registration tests give
 * ProgressiveRegActivity a picker answer by calling onActivityResult directly, then pass results
 * between registration, sign-in and caller with receiveResult. The property is cleared after every
 * test so that a trap set in one test cannot reach the next.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.credentials.Credential
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The account library's web-page flows (the trap page, the progressive registration) and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class WebPageFlowsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule
    val server = LoginServerRule()

    @After
    fun tearDown() {
        // System properties outlive a test in the same JVM, so a leftover trap would change the
        // next test's sign-ins.
        System.clearProperty("bus.login.traps")
    }

    /** A sign-in whose answer carries an account trap opens its page with the done link and crumb; the page's "sign in again" starts the sign-in. */
    @Test
    fun anAccountTrapOpensAfterSignInAndItsPageSignsInAgain() {
        // The value names the user and the trap type, here an account trap for alice.
        System.setProperty("bus.login.traps", "alice:account")
        SignInFlow.signIn("alice", "wonder1")
        val crumb = (AccountManager.getInstance(app).getAccount("alice") as AccountBase).tcrumb
        // The sign-in starts the trap once it has finished, so the trap is the next started
        // activity after signIn returns.
        val trapIntent = shadowOf(app).nextStartedActivity
        assertEquals(TrapActivity::class.java.name, trapIntent.component!!.className)
        val trap = Robolectric.buildActivity(TrapActivity::class.java, trapIntent).setup().get()
        val page = Uri.parse(shadowOf(trap.webView).lastLoadedUrl)
        // The page URL carries BaseWebActivity's done link and alice's crumb as query parameters.
        assertEquals(BaseWebActivity.getDoneUrl(app), page.getQueryParameter("done"))
        assertEquals(crumb, page.getQueryParameter("tcrumb"))

        // The page's signIn action is posted as a form, and the URL the server redirects to is
        // given to openOutside as the page would give it.
        trap.openOutside(Uri.parse(SignInFlow.postForm(page.toString(), "action=signIn")))
        // That URL starts AuthActivity for a result, marked with the trap as its origin and alice
        // as login_hint, and the trap closes.
        val signIn = shadowOf(trap).nextStartedActivityForResult
        assertEquals(AuthActivity::class.java.name, signIn.intent.component!!.className)
        assertEquals("trap", signIn.intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.OriginData"))
        assertEquals("alice", (signIn.intent.getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams") as Map<*, *>)["login_hint"])
        assertTrue(trap.isFinishing)
    }

    /** Rules: only a privacy trap's actions reach the event logger; the tracker's events name the trap's type (privacy, account, none for another); only an account trap's page gets the done link and crumb. */
    @Test
    fun trapEventsAndPagesFollowTheTrapsType() {
        SignInFlow.signIn("alice", "wonder1")
        // Each pair is a trap type and the parameters its tracker event should carry: pl1 names
        // privacy or account, and any other type gets none, shown as {}.
        for ((type, label) in listOf("privacy" to "{pl1=privacy}", "account" to "{pl1=account}", "other" to "{}")) {
            // The log is cleared for each type, so logged() sees only this round's events.
            ShadowLog.clear()
            val trap = openTrap("https://login.account.example/trap?type=$type", type)
            assertEquals(type == "account", shadowOf(trap.webView).lastLoadedUrl.contains("tcrumb="))
            // A dismiss action with choice=later under the library's action URL, given to
            // openOutside as the page would give it.
            trap.openOutside(Uri.parse(BaseWebActivity.getActionUrl(app) + "dismiss?choice=later"))
            assertTrue(logged("phnx_trap_user_acted $label"))
            // Only a privacy trap logs the account event carrying the choice and the user name.
            assertEquals(type == "privacy", logged("phnx_account_event {choice=later, userName=alice}"))
        }
    }

    /** Rules: back walks the page's history first; only with none left does the trap cancel (and log it) and close. */
    @Test
    fun backWalksThePagesHistoryBeforeCancelling() {
        val trap = openTrap("https://login.account.example/trap?type=privacy", "privacy")
        // The user followed a link of the page.
        shadowOf(trap.webView).pushEntryToHistory(shadowOf(trap.webView).lastLoadedUrl)
        // Two history entries, so the first back returns to the trap page and the second finds no
        // history left.
        shadowOf(trap.webView).pushEntryToHistory("https://login.account.example/privacy/more")
        ShadowLog.clear()
        trap.onBackPressed()
        assertFalse(trap.isFinishing)
        assertFalse(logged("phnx_trap_canceled {pl1=privacy}"))
        trap.onBackPressed()
        assertTrue(trap.isFinishing)
        assertTrue(logged("phnx_trap_canceled {pl1=privacy}"))
        // Cancelling logs both the tracker's cancel event and an account event that carries only
        // the user name.
        assertTrue(logged("phnx_account_event {userName=alice}"))
    }

    /** Rules: a recreated trap keeps its saved page and type over its intent's; without a page it closes at once. */
    @Test
    fun theSavedTrapWinsAndNoPageClosesTheTrap() {
        val first = Robolectric.buildActivity(TrapActivity::class.java, trapIntent("https://login.account.example/trap?type=privacy", "privacy")).setup()
        val saved = Bundle()
        first.saveInstanceState(saved)
        // This intent names another page and type. Restoring from saved makes the first trap's
        // privacy page and type win over it.
        val again = Robolectric.buildActivity(TrapActivity::class.java, trapIntent("https://login.account.example/other", "account"))
                .setup(saved).get()
        assertEquals("https://login.account.example/trap?type=privacy", shadowOf(again.webView).lastLoadedUrl)
        assertEquals(mapOf("pl1" to "privacy"), again.analyticsParams)

        // With no URL in the intent and no saved state, create() alone finishes the trap.
        val none = Robolectric.buildActivity(TrapActivity::class.java, TrapActivity.IntentBuilder().setTrapType("privacy").build(app)).create().get()
        assertTrue(none.isFinishing)
    }

    /** An account trap for a signed-in user that comes with no page closes quietly. */
    @Test
    fun anAccountTrapWithNoPageClosesQuietly() {
        SignInFlow.signIn("alice", "wonder1")
        val intent = TrapActivity.IntentBuilder().setUserName("alice").setTrapType("account").build(app)
        val trap = Robolectric.buildActivity(TrapActivity::class.java, intent).setup().get()
        // Even with alice signed in, an account trap with no URL finishes at setup.
        assertTrue(trap.isFinishing)
    }

    /** The caller's progressive registration: the picked number goes to the phone registration's page, and the new account comes back to the caller. */
    @Test
    fun progressiveRegistrationRegistersThePickedNumber() {
        val reg = Robolectric.buildActivity(ProgressiveRegActivity::class.java).setup().get()
        // Setup opens the number picker through an intent sender under request code 2777.
        assertEquals(2777, shadowOf(reg).lastIntentSenderRequest.requestCode)
        // The picked number arrives as the picker's answer would, through onActivityResult with
        // that request code.
        reg.onActivityResult(2777, Activity.RESULT_OK, picked("+886912345678"))
        val registration = shadowOf(reg).nextStartedActivityForResult
        assertEquals(9004, registration.requestCode)

        // Before the form is posted, the page's own getphonenumber request is answered by the app
        // with the picked number as JSON.
        val auth = SignInFlow.signIn("+886912345678", "reg1", registration.intent) { page ->
            assertEquals("{\"phoneNumber\":\"+886912345678\"}", pageRequest(page, "https://login.account.example/phoenix/v1/getphonenumber"))
        }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        // The sign-in's result goes to the registration screen, which finishes with RESULT_OK and
        // the new user name.
        shadowOf(reg).receiveResult(registration.intent, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        assertTrue(reg.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        assertEquals("+886912345678", shadowOf(reg).resultIntent.getStringExtra("username"))
    }

    /** Rules: the picker's "none of these" (1001) still registers, without a number; another answer or a picker that cannot open closes with no result; the registration's answer goes back as it came. */
    @Test
    fun thePickersAnswerDecidesWhetherRegistrationStarts() {
        val none = Robolectric.buildActivity(ProgressiveRegActivity::class.java).setup().get()
        // 1001 still starts the registration, with specId phoneregwithnodata and no phone number
        // hint.
        none.onActivityResult(2777, 1001, null)
        val registration = shadowOf(none).nextStartedActivityForResult
        assertEquals("phoneregwithnodata", (registration.intent.getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams") as Map<*, *>)["specId"])
        assertNull(registration.intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint"))
        // The registration's code 9001 becomes the screen's own result code unchanged.
        shadowOf(none).receiveResult(registration.intent, 9001, null)
        assertTrue(none.isFinishing)
        assertEquals(9001, shadowOf(none).resultCode)

        val cancelled = Robolectric.buildActivity(ProgressiveRegActivity::class.java).setup().get()
        // A cancelled picker finishes the screen without starting the registration.
        cancelled.onActivityResult(2777, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        // The last screen it started is still the picker: no registration.
        assertEquals(2777, shadowOf(cancelled).nextStartedActivityForResult.requestCode)

        val controller = Robolectric.buildActivity(ProgressiveRegActivity::class.java)
        // The intent sender throws when started, and setup then finishes the screen instead of
        // waiting for an answer.
        shadowOf(controller.get()).setThrowIntentSenderException(true)
        assertTrue(controller.setup().get().isFinishing)
    }

    /** Rules: a recreated registration does not show the picker again, and the picker's answer still reaches it. */
    @Test
    fun aRecreatedRegistrationKeepsThePickersAnswer() {
        val first = Robolectric.buildActivity(ProgressiveRegActivity::class.java).setup()
        val saved = Bundle()
        first.saveInstanceState(saved)
        // A screen restored from saved state starts no new picker request, yet still accepts the
        // picker's answer.
        val again = Robolectric.buildActivity(ProgressiveRegActivity::class.java).setup(saved).get()
        assertNull(shadowOf(again).lastIntentSenderRequest)
        again.onActivityResult(2777, Activity.RESULT_OK, picked("+886912345678"))
        assertEquals("+886912345678", shadowOf(again).nextStartedActivityForResult.intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint"))
    }

    /**
     * Builds a trap intent for alice with the given page and type.
     */
    private fun trapIntent(url: String, type: String) =
            TrapActivity.IntentBuilder().setUrl(url).setUserName("alice").setTrapType(type).build(app)

    private fun openTrap(url: String, type: String) = Robolectric.buildActivity(TrapActivity::class.java, trapIntent(url, type)).setup().get()

    /**
     * True if a PhoenixTelemetry log message equals the event exactly, for example
     * "phnx_trap_canceled {pl1=privacy}".
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("PhoenixTelemetry").any { it.msg == event }

    /** The picker's answer as Play services gives it. */
    private fun picked(number: String) = Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder(number).build())

    /** A request of the page, made through the screen's WebViewClient as the WebView would; gives the app's answer. */
    private fun pageRequest(page: AuthWebViewActivity, url: String): String {
        // A subframe GET with no headers and no gesture, for the given URL only.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client must answer this URL, or !! throws. The answer's body is read whole and
        // decoded as UTF-8.
        return shadowOf(page.webView).webViewClient.shouldInterceptRequest(page.webView, request)!!.data.readBytes().toString(Charsets.UTF_8)
    }
}
