/*
 * Drives one whole sign-in in Robolectric tests, the way the app and a browser would. signIn
 * builds the sign-in activity and takes the page activity it starts. It posts the user's form
 * straight to the login server over HTTP, then sends the redirect through the redirect receiver
 * and back to the page, and hands the page's result to the sign-in. postForm is the browser's form
 * post, giving the Location of the 302 answer. await polls until a condition holds while the main
 * looper's work runs. Each step reads the next intent the shadow application recorded, so any
 * other activity started in between would be picked up in its place.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The user's sign-in through the library's screens against the sign-in stand-in (bus.login.base). */
object SignInFlow {

    /**
     * A getter, so the application is looked up on each use rather than held by this object across
     * tests.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs one sign-in as the user and the browser would: the sign-in screen opens the login page,
     * the user's form is posted to it, and the page's redirect (passed through [redirect]) goes to
     * the app's redirect receiver, which hands it back to the page and the page to the sign-in.
     * [onPage] sees the page as it opens (e.g. to make the page's own requests to the app).
     */
    @JvmOverloads
    fun signIn(user: String, password: String, authIntent: Intent = Intent(app, AuthActivity::class.java), redirect: (Uri) -> Uri = { it },
               onPage: (AuthWebViewActivity) -> Unit = {}): AuthActivity {
        // setup() runs the activity up to resumed, so by now the sign-in has already started the
        // page whose intent is read next.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, authIntent).setup().get()
        val pageIntent = shadowOf(app).nextStartedActivity
        val page = Robolectric.buildActivity(AuthWebViewActivity::class.java, pageIntent).setup()
        onPage(page.get())
        // The shadow WebView records the URL it was asked to load instead of fetching it, so the
        // form is posted to that URL by hand below.
        val loginUrl = shadowOf(page.get().webView).lastLoadedUrl
        // Both fields are URL-encoded so that, for example, the "+" of a phone number such as
        // +886912345678 reaches the server as %2B and not as a space.
        val location = redirect(Uri.parse(postForm(loginUrl, "username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}")))

        // The redirect goes to the page's openOutside, and the intent that started is read back
        // next, so the page decides where the redirect is sent.
        page.get().openOutside(location)
        val view = shadowOf(app).nextStartedActivity
        // Resolving the intent through the package manager checks the manifest's routing to
        // RedirectUriReceiverActivity, not just that some intent was started.
        val receiver = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(RedirectUriReceiverActivity::class.java.name, receiver)
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, view).setup()
        // The receiver's forwarding intent reaches the existing page instance through newIntent,
        // so the page that began the sign-in is the one that finishes it.
        page.newIntent(shadowOf(app).nextStartedActivity)
        // Robolectric does not pass a finished activity's result to its caller, so the page's
        // result code and intent are given to the sign-in under the request intent it used.
        shadowOf(auth).receiveResult(pageIntent, shadowOf(page.get()).resultCode, shadowOf(page.get()).resultIntent)
        // The sign-in completes asynchronously. Waiting ends when it finishes or when an error
        // dialog shows, so a refused sign-in also returns instead of timing out.
        await { auth.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true }
        return auth
    }

    /** Posts a page's form as its browser would; gives the page's redirect. */
    fun postForm(url: String, form: String): String {
        val connection = URL(AppConfig.toServer(url)).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302's Location, which points at the app's redirect
        // URI, is returned instead of being fetched.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        // Any answer but 302 fails the test here, so a form the server rejects shows up as an
        // assertion and not as a null Location.
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is about ten seconds in all. Before each check it
     * idles the main looper so that callbacks posted there run. Throws AssertionError if the
     * condition never holds.
     */
    fun await(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
