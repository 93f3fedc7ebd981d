/*
 * Checks that the in-app browser loads the URL it was launched with and sends each link where it
 * belongs. Ordinary web pages stay in the WebView, the app's own scheme goes to the splash screen
 * with the link as its data, and a phone link goes to whichever activity takes it. The launch
 * intent is taken from the application's started-activity queue and replayed into a
 * BrowserActivity built by Robolectric.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.app.Application
import android.net.Uri
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.quatador.mobile.client.android.abu.bus.loyalty.agreement.LoyaltyAgreementActivityTest.Companion.request
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {

    @Test
    fun opensThePageAndSendsItsLinksWhereTheyLead() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val opener = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        BrowserActivity.launchWithOptions(opener, url = "https://bus.example/route/7")
        // Taking the launch intent here empties the queue, so the later null check sees only what
        // the WebView client starts.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        // The WebView is the first child of the fragment container.
        val webView = browser.findViewById<android.view.ViewGroup>(com.quatador.mobile.client.android.abu.bus.R.id.fragment_container).getChildAt(0) as WebView
        assertEquals("https://bus.example/route/7", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient

        // a plain page loads in the browser; the app's own link opens through Splash
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://bus.example/route/8")))
        // False above means the WebView loads the page itself, and nothing is started for it.
        assertNull(shadowOf(app).nextStartedActivity)
        // True means the client handled the link itself, in this case by starting the splash
        // screen with the link as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("abubus://loyaltyPlant/treecert")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, opened.component?.className)
        assertEquals(Uri.parse("abubus://loyaltyPlant/treecert"), opened.data)
        // a phone number goes to the app that handles it
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertEquals("tel:123", shadowOf(app).nextStartedActivity.dataString)
    }
}
