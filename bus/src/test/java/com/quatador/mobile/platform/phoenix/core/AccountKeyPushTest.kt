/*
 * Tests the account key's push path against a local login server and push endpoint. setUp starts
 * the account store, lets its background start run, creates the push listener service, feeds it a
 * fresh token, and waits until the push library holds a registration for the endpoint. Each test
 * signs in, has the server raise a sign-in request, delivers its meta and data to the listener as
 * an FCM message, and follows what comes out: notifications, work queued for the auth service, and
 * the request's status on the server. Queued work is caught by the EnqueuedWork shadow and run by
 * hand with runWork, so each step's effect on the server can be checked in order.
 */
package com.quatador.mobile.platform.phoenix.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.IRequestCallback
import com.quatador.mobile.shadowfax.Subscription
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.messaging.fcm.SFXMessageListenerService
import executor.BackgroundExecutor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** The account key's push side: a sign-in elsewhere approved from the push, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AccountKeyPushTest.EnqueuedWork::class])
class AccountKeyPushTest {

    /** Robolectric's job scheduler, keeping the work the app enqueues so that the test runs it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class EnqueuedWork : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        /**
         * Records the intent, then defers to the usual shadow behaviour, so the job is still
         * scheduled and the test also holds its work.
         */
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            works.add(work.intent)
            return super.enqueue(job, work)
        }

        companion object {
            /**
             * This list lives in a companion, so it is shared by every instance for the whole run,
             * which is why setUp clears it.
             */
            val works = mutableListOf<Intent>()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule
    val server = LoginServerRule()
    /**
     * A getter, so the rule's base address is read on each use after the rule has started.
     */
    private val keyPages get() = "${server.base}/login.account.example/account/module/authorize"
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private lateinit var pushService: SFXMessageListenerService

    @Before
    fun setUp() {
        // Set before the account store starts below, so that its push side talks to the local
        // endpoint.
        System.setProperty("shadowfax.endpoint", "${server.base}/api.push.example")
        // Granted so that the app can post notifications on SDK levels that require this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        EnqueuedWork.works.clear()
        // The app starts: the account store starts its push side, which then gets the system's push token.
        AccountManager.getInstance(app)
        // Submitting an empty task and waiting up to ten seconds on it gives the store's start
        // work, queued on the same executor, its turn before the token arrives.
        BackgroundExecutor.get().submit {}.get(10, TimeUnit.SECONDS)
        pushService = Robolectric.setupService(SFXMessageListenerService::class.java)
        // The nanoTime suffix makes each run's token new, so the registration cannot be one left
        // by an earlier test.
        pushService.onNewToken("account-key-${System.nanoTime()}")
        SignInFlow.await { pushManager().getRegistrationId(endpoint()) != null }
    }

    @After
    fun tearDown() {
        System.clearProperty("shadowfax.endpoint")
    }

    @Test
    fun aSignInElsewhereIsApprovedFromThePushNotification() {
        SignInFlow.signIn("alice", "wonder1")
        var topics: List<Subscription>? = null
        SignInFlow.await {
            // The subscriptions call answers through a callback. Each poll asks again and sleeps
            // 100 ms so the answer can land before topics is compared, and the sign-in counts only
            // once the account is subscribed to "auth".
            pushManager().getSubscriptions(endpoint(), null, object : IRequestCallback.IGetSubscriptionCallback {
                override fun onSuccess(subscriptions: List<Subscription>) { topics = subscriptions }
                override fun onError(errorCode: Int, errorMessage: String?) {}
            })
            Thread.sleep(100)
            topics == listOf(Subscription("auth"))
        }

        // The notification is shown first. The receipt ack goes out only in the queued work, which
        // the first runWork sends, and expired false means the push came in time.
        val rid = pushRequest("alice")
        SignInFlow.await { notifications.allNotifications.isNotEmpty() }
        runWork()
        assertEquals(false, status(rid).getJSONObject("ack").getBoolean("expired"))
        val notification = notifications.allNotifications.single()
        println("notification: ${shadowOf(notification).contentTitle} / ${shadowOf(notification).contentText}")
        assertEquals("Sign-in request", shadowOf(notification).contentTitle)

        val page = Robolectric.buildActivity(AccountKeyNotificationActivity::class.java,
                shadowOf(notification.contentIntent).savedIntent).setup().get()
        // The page opens with the push channel, and opening it clears the notification.
        val pageUrl = Uri.parse(shadowOf(page.webView).lastLoadedUrl)
        assertEquals("push", pageUrl.getQueryParameter("channel"))
        assertTrue(notifications.allNotifications.isEmpty())
        // AppConfig.toServer maps the page's address to the local server, and the approve link is
        // taken from the fetched HTML. Following it through openOutside finishes the page, and the
        // second runWork sends the answer, after which the request reads approved.
        val approve = Regex("id=\"yes\" href=\"([^\"]+)\"").find(get(AppConfig.toServer(pageUrl.toString())))!!.groupValues[1]
        page.openOutside(Uri.parse(approve))
        assertTrue(page.isFinishing)
        runWork()
        assertEquals("approved", status(rid).getString("answer"))
    }

    /** Only "auth" pushes with meta and data, for an account of this device, reach the user. */
    @Test
    fun otherPushesAreNotShown() {
        SignInFlow.signIn("alice", "wonder1")
        val data = JSONObject(pushData("alice"))
        // Each delivery breaks one rule: another topic, no meta at all, data that is not JSON, and
        // a guid that matches no account on this device.
        deliver(JSONObject().put("topic", "news").toString(), data.toString())
        deliver(null, data.toString())
        deliver(JSONObject().put("topic", "auth").toString(), "{not json")
        deliver(JSONObject().put("topic", "auth").toString(), data.put("guid", "SOMEONE-ELSE").toString())
        SignInFlow.await { true }
        assertTrue(notifications.allNotifications.isEmpty())
        // None of these queues work, not even an ack.
        assertTrue(EnqueuedWork.works.isEmpty())
    }

    /** A push older than the server's wait is only acked as expired; a pending one that expired is dropped unshown. */
    @Test
    fun anExpiredRequestIsAckedAsExpiredAndNotShown() {
        SignInFlow.signIn("alice", "wonder1")
        val data = JSONObject(pushData("alice"))
        val rid = Uri.parse(data.getString("path")).lastPathSegment!!
        // In epoch seconds, as the push's time field holds them, and one second beyond the expiry
        // window.
        val old = System.currentTimeMillis() / 1000 - NotificationFilter.EXPIRY_SECONDS - 1
        deliver(JSONObject().put("topic", "auth").toString(), data.put("time", old).toString())
        // An expired push still queues its ack. Running it reports expired, and nothing is shown.
        SignInFlow.await { EnqueuedWork.works.isNotEmpty() }
        runWork()
        assertEquals(true, status(rid).getJSONObject("ack").getBoolean("expired"))
        assertTrue(notifications.allNotifications.isEmpty())

        val account = AccountManager.getInstance(app).getAccount("alice") as AccountBase
        // A stored pending push carrying that same expired time is removed by the handler without
        // being shown.
        account.setPendingNotification(data.toString())
        PendingNotificationHandler().onPendingNotification(app)
        assertNull(account.pendingNotification)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /**
     * A push for a switched-off account is kept; once it is signed in again, the next screen in
     * front shows it, but not while the account-key page is in front; unreadable ones stay kept.
     */
    @Test
    fun aPushForAnInactiveAccountIsShownWhenItIsActiveAgain() {
        SignInFlow.signIn("alice", "wonder1")
        val account = AccountManager.getInstance(app).getAccount("alice") as AccountBase
        // Switching the account off makes the next push for it be stored as pending instead of
        // shown.
        account.toggleOff(app, object : AccountOperationCallback {
            override fun onConfirmationRequired(retryCallback: Runnable) {}
            override fun onComplete() {}
        }, true)
        pushRequest("alice")
        SignInFlow.await { account.pendingNotification != null }
        // A screen coming to the front is when pending pushes are looked at. For a switched-off
        // account, that still shows nothing.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(notifications.allNotifications.isEmpty())

        SignInFlow.signIn("alice", "wonder1")
        val keyPage = Robolectric.buildActivity(AccountKeyNotificationActivity::class.java,
                Intent(app, AccountKeyNotificationActivity::class.java).putExtra("userName", "alice")).setup()
        SignInFlow.await { true }
        assertTrue(notifications.allNotifications.isEmpty())
        keyPage.pause()
        Robolectric.buildActivity(Activity::class.java).setup()
        SignInFlow.await { notifications.allNotifications.isNotEmpty() }
        assertNull(account.pendingNotification)

        // An unreadable pending push is left in place by the handler instead of being dropped.
        account.setPendingNotification("{not json")
        PendingNotificationHandler().onPendingNotification(app)
        assertEquals("{not json", account.pendingNotification)
    }

    /**
     * The answer is sent again once after a refused token (401) is renewed; an answer the server
     * turns back to the page (already answered) shows the error notification, whose tap opens it.
     */
    @Test
    fun theAnswerIsRetriedOnceAfterARefusedTokenAndATurnedBackAnswerIsNotified() {
        SignInFlow.signIn("alice", "wonder1")
        val account = AccountManager.getInstance(app).getAccount("alice") as AccountBase
        val rid = Uri.parse(JSONObject(pushData("alice")).getString("path")).lastPathSegment!!
        // The server refuses this token with a 401. The service renews the token and sends the
        // "no" answer once more, so the request ends up denied.
        account.accessToken = "refused"
        answer(account, rid, "no")
        SignInFlow.await { status(rid).optString("answer") == "denied" }

        // A "yes" for the already denied request is turned back. The error notification carries
        // the request path and the user, so its tap reopens the page, and the answer stays denied.
        answer(account, rid, "yes")
        SignInFlow.await { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(StringResources.genericError), shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("account/module/authorize/$rid", tap.getStringExtra("path"))
        assertEquals("denied", status(rid).getString("answer"))
        assertFalse(tap.getStringExtra("userName").isNullOrEmpty())
    }

    private fun answer(account: AccountBase, rid: String, answer: String) {
        // Calls the auth service's work handler directly, with the guid, the request path and the
        // chosen action's path that the page's answer would carry.
        Robolectric.buildService(AccountKeyAuthService::class.java).create().get().onHandleWork(
                Intent("com.yahoo.android.account.auth.$answer").putExtra("guid", account.userId)
                        .putExtra("path", "account/module/authorize/$rid")
                        .putExtra("actionPath", "account/module/authorize/$rid/$answer"))
    }

    private fun pushManager() = ShadowfaxFCM.getInstance(app).getShadowfaxFCMNotificationManager()

    private fun endpoint() = Uri.parse(System.getProperty("shadowfax.endpoint"))

    /** A sign-in to the user elsewhere: the server's push for it, delivered as FCM would; gives the request's id. */
    private fun pushRequest(user: String): String {
        // The server's reply holds the FCM meta and data strings as separate fields. The request
        // id is the last segment of the data's path.
        val push = JSONObject(post("$keyPages/request", "user=$user"))
        deliver(push.getString("meta"), push.getString("data"))
        return Uri.parse(JSONObject(push.getString("data")).getString("path")).lastPathSegment!!
    }

    /**
     * Raises a request on the server but returns its data undelivered, for tests that shape or
     * deliver the push themselves.
     */
    private fun pushData(user: String) = JSONObject(post("$keyPages/request", "user=$user")).getString("data")

    private fun deliver(meta: String?, data: String) {
        val values = mutableMapOf("data" to data)
        // meta is added only when given, so a push without a meta key can be delivered.
        meta?.let { values["meta"] = it }
        pushService.onMessageReceived(RemoteMessage.Builder("auth@push").setData(values).build())
    }

    /** Runs the work the app enqueued, as the system's job scheduler would. */
    private fun runWork() {
        // The list is copied and cleared before running, so work queued while these run is kept
        // for the next call instead of changing the list under the loop.
        val works = EnqueuedWork.works.toList()
        EnqueuedWork.works.clear()
        works.forEach { Robolectric.buildService(AccountKeyAuthService::class.java).create().get().onHandleWork(it) }
    }

    private fun status(rid: String) = JSONObject(get("$keyPages/$rid/status"))

    private fun get(url: String) = URL(url).readText()

    /**
     * A form POST through HttpURLConnection. Reading inputStream throws on an error status, so a
     * refused request fails the test right here.
     */
    private fun post(url: String, form: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.inputStream.bufferedReader().readText()
    }
}
