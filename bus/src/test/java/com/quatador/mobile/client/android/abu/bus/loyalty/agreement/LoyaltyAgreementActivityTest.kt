/*
 * Hosts `LoyaltyAgreementActivity` the way a calling screen does. `AgreementResultObserver` is
 * created against a plain activity before that activity is set up, then launched with a terms
 * address, and the intent it starts is used to build the terms screen. The done address arrives
 * through a system property that is set before and cleared after each test; the activity both
 * appends it to the loaded page and watches for it in its web view client. Agreeing sets an OK
 * result that travels back through the host to the observer's callback. Going back instead raises
 * a confirmation dialog and ends with a cancelled result.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.agreement

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The programme's terms page: agreeing reaches the done address, leaving asks first. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyAgreementActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val done = "http://127.0.0.1/loyalty/done"
    /**
     * Flipped only by the observer's callback. Each test gets a new instance of this class, so it
     * starts false.
     */
    private var agreed = false

    @Before
    fun setUp() {
        // The activity reads this property for its done address, so it must be in place before
        // `openTerms` builds the activity.
        System.setProperty("bus.loyalty.done", done)
    }

    @After
    fun tearDown() {
        // Cleared so later tests in the same JVM do not inherit the address.
        System.clearProperty("bus.loyalty.done")
    }

    @Test
    fun reachingTheDoneAddressAgreesAndTheProgrammeIsTold() {
        val (host, agreement) = openTerms()
        // The loaded address is the launched one with a source tag and the done address appended
        // as query parameters.
        assertEquals("https://terms.example/loyalty?.src=bus-tw&.done=$done",
            shadowOf(agreement.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        val web = agreement.findViewById<WebView>(R.id.web_view)
        // A link to the done address is intercepted: the client returns true, so the web view does
        // not load it, and the activity finishes with OK.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(done)))
        assertTrue(agreement.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).resultCode)
        // Robolectric does not carry a finished activity's result back to its caller. The test
        // hands the OK to the host itself, matched by the intent that was started for result.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(agreed)
    }

    @Test
    fun leavingTheTermsAsksFirstAndDoesNotAgree() {
        val (_, agreement) = openTerms()
        // The dialog is posted rather than shown at once, so the main looper is idled before the
        // dialog is looked up.
        agreement.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(false, agreement.isFinishing)
        // The positive button confirms leaving the terms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(agreement.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).resultCode)
    }

    private fun openTerms(): Pair<ComponentActivity, LoyaltyAgreementActivity> {
        // The observer is created from the activity before `setup` moves it to started. The
        // androidx result API only accepts registrations made before that point.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        val observer = LoyaltyAgreementActivity.AgreementResultObserver(controller.get()) { agreed = true }
        val host = controller.setup().get()
        observer.launch("https://terms.example/loyalty")
        // `peek` leaves the intent in the started-for-result queue, so `receiveResult` can still
        // take it later through `nextStartedActivityForResult`.
        val intent = shadowOf(host).peekNextStartedActivityForResult().intent
        val agreement = Robolectric.buildActivity(LoyaltyAgreementActivity::class.java, intent).setup().get()
        // Runs the web view's posted loading work so that `lastLoadedUrl` is set before a test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        return host to agreement
    }

    companion object {
        /** A link followed on the page, as the web view hands it to its client. */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
    }
}
