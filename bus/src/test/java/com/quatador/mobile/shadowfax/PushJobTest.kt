package com.quatador.mobile.shadowfax

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.messaging.fcm.SFXMessageListenerService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushJobTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = BusAppServer.create()
    private val endpoint = server.start() + "/api.push.example"

    @After
    fun stop() {
        System.clearProperty("shadowfax.endpoint")
        // Clearing the cached instance keeps the next test's getInstance from returning this
        // test's instance.
        ShadowfaxFCM.sInstance = null
        server.stop()
    }

    /**
     * Run as the push library's example: the app starts the SDK as its caller does, the system
     * hands the service a new token (registered with the push backend stand-in, which then lists
     * the subscription made) and a PSA message, shown as its notification.
     */
    @Test
    fun aNewTokenRegistersAndAMessageIsShownAsItsNotification() {
        System.setProperty("shadowfax.endpoint", endpoint)
        // Granted up front so posting the notification at the end is not refused for lack of the
        // runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = ShadowfaxFCM.getInstance(app).getShadowfaxFCMNotificationManager()
        val service = Robolectric.setupService(SFXMessageListenerService::class.java)

        service.onNewToken("token-1")
        val registrations = await { JSONObject(URL("$endpoint/registrations").readText()).getJSONArray("registrations").takeIf { it.length() > 0 } }
        println("push backend registrations: $registrations")
        assertEquals("token-1", registrations.getJSONObject(0).getString("pushToken"))
        val uri = Uri.parse(endpoint)
        // Waits until the manager has a registration id for this endpoint before any subscription
        // call is made.
        await { manager.getRegistrationId(uri) }

        val subscribed = CountDownLatch(1)
        manager.manageSubscription(uri, SubscribeRequest("add", listOf("route-307")), object : IRequestCallback {
            override fun onSuccess() = subscribed.countDown()
            override fun onError(errorCode: Int, errorMessage: String?) = throw AssertionError("$errorCode $errorMessage")
        })
        subscribed.await(10, TimeUnit.SECONDS)
        // Set from the callback; an error sets an empty list, which ends await at once and then
        // fails the equality check instead of timing out.
        var listed: List<Subscription>? = null
        manager.getSubscriptions(uri, null, object : IRequestCallback.IGetSubscriptionCallback {
            override fun onSuccess(subscriptions: List<Subscription>) { listed = subscriptions }
            override fun onError(errorCode: Int, errorMessage: String?) { listed = emptyList() }
        })
        println("subscriptions: ${await { listed }}")
        assertEquals(listOf(Subscription("route-307")), listed)

        service.onMessageReceived(RemoteMessage.Builder("bus@push").setData(mapOf(
            "sfx_gen" to "{\"campaign\":\"detour\"}",
            "title" to "Route 307 detour",
            "body" to "Stops on Zhongxiao Rd are moved",
            "cta" to "[{\"label\":\"Open\",\"type\":\"web\",\"cta\":\"https://bus.example/307\"}]",
        )).build())
        // single() fails if the message posted no notification or more than one.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        println("notification: ${shadowOf(notification).contentTitle} / ${shadowOf(notification).contentText}, actions ${notification.actions.map { it.title }}")
        assertEquals("Route 307 detour", shadowOf(notification).contentTitle)
        assertEquals("Open", notification.actions.single().title)
    }

    /**
     * Polls value up to 200 times, 50 ms apart (about 10 s), and returns the first non-null
     * result; if none comes, it throws timed out.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(200) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
