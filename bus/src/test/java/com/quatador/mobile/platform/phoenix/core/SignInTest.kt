package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import transit.server.BusAppServer
import device.AndroidKeyStoreStandIn
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Sign-in through the library against the sign-in stand-in, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = BusAppServer.create()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        ShadowLog.stream = System.out
        System.setProperty("bus.login.base", server.start())
        System.setProperty("bus.login.users", "alice:wonder1,bob:builder2")
    }

    @After
    fun tearDown() {
        System.clearProperty("bus.login.base")
        System.clearProperty("bus.login.users")
        server.stop()
    }

    @Test
    fun signInStoresTheAccountAndMakesItCurrent() {
        val auth = signIn("alice", "wonder1") { it }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertEquals("alice", shadowOf(auth).resultIntent.getStringExtra("username"))
        val account = AccountManager.getInstance(app).getAccount("alice")
        assertEquals("Alice", account.displayName)
        assertEquals("alice@mail.account.example", account.email)
        assertTrue(account.isActive)
        assertEquals("alice", CurrentAccount.get(app))
    }

    @Test
    fun aRedirectWithAnotherStateIsRefused() {
        val auth = signIn("alice", "wonder1") { redirect ->
            Uri.parse(redirect.toString().replace(Regex("state=[^&]*"), "state=forged"))
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AccountManager.getInstance(app).accounts.isEmpty())
        assertNull(CurrentAccount.get(app))
        assertTrue(!auth.isFinishing)
    }

    @Test
    fun refreshGetsANewAccessTokenOnlyWithAValidRefreshToken() {
        signIn("bob", "builder2") { it }
        val account = AccountManager.getInstance(app).getAccount("bob") as AccountBase
        val first = account.getAccessToken(app)
        assertEquals("ok", refresh(account))
        assertNotEquals(first, account.getAccessToken(app))
        account.refreshToken = "unknown"
        assertEquals("error ${net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_GRANT.code}", refresh(account))
        account.clearSession(app, null)
        assertEquals("error ${AuthHelper.NO_REFRESH_TOKEN}", refresh(account))
    }

    @Test
    fun registrationNeedsRedirectUrisAndGivesAClientWithAKey() {
        try {
            ClientRegistration(app).register(emptyList(), false)
            throw AssertionError("registered without redirect URIs")
        } catch (expected: IllegalStateException) {
        }
        val registration = ClientRegistration(app).register(listOf(Uri.parse(AppConfig.getRedirectUri(app))), false)!!
        assertTrue(registration.clientId!!.startsWith("dcr-"))
        assertTrue(KeyStoreUtils.isDcrKeyPairAvailable(app))
    }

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
     * Runs one sign-in as the user and the browser would: the sign-in screen opens the login page,
     * the user's form is posted to it, and the page's redirect (passed through [redirect]) goes to
     * the app's redirect receiver, which hands it back to the page and the page to the sign-in.
     */
    private fun signIn(user: String, password: String, redirect: (Uri) -> Uri): AuthActivity {
        val auth = Robolectric.buildActivity(AuthActivity::class.java, Intent(app, AuthActivity::class.java)).setup().get()
        val pageIntent = shadowOf(app).nextStartedActivity
        val page = Robolectric.buildActivity(AuthWebViewActivity::class.java, pageIntent).setup()
        val loginUrl = shadowOf(page.get().webView).lastLoadedUrl
        val location = redirect(Uri.parse(postLogin(loginUrl, user, password)))

        page.get().openOutside(location)
        val view = shadowOf(app).nextStartedActivity
        val receiver = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(RedirectUriReceiverActivity::class.java.name, receiver)
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, view).setup()
        page.newIntent(shadowOf(app).nextStartedActivity)
        shadowOf(auth).receiveResult(pageIntent, shadowOf(page.get()).resultCode, shadowOf(page.get()).resultIntent)
        await { auth.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true }
        return auth
    }

    /** Posts the login page's form; gives the page's redirect. */
    private fun postLogin(loginUrl: String, user: String, password: String): String {
        val connection = URL(AppConfig.toServer(loginUrl)).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use {
            it.write("username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray())
        }
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    private fun await(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
