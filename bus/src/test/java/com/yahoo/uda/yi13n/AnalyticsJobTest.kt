/*
 * Drives the analytics SDK built by util.analyticsSdk() against a local BusAppServer. The server's
 * HTTPS side is the upload target, given through system properties in init before any test creates
 * an SDK. Its plain HTTP side is polled for the batches it received. batches() repeats that query
 * until a caller's check holds, and events() unpacks a batch's r array. The tests then pick events
 * out by their _E names or their t type. Each test changes one condition (batch size, the network,
 * the endpoint or the activity lifecycle) and checks what is delivered.
 */
package com.yahoo.uda.yi13n

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import org.json.JSONArray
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
import javax.net.ssl.HttpsURLConnection

/**
 * The SDK only uploads over HTTPS: the stand-in serves TLS too, and the app's uploads trust its
 * certificate through the setting. The SDK makes its TLS set-up the process's default for HTTPS,
 * which the test puts back afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = BusAppServer.create()
    private val base = server.start()
    /**
     * Captured when the instance is built, before any SDK in the test can replace it, and restored
     * in stop().
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        // startHttps() returns an https URL; the scheme is stripped, so the property holds only
        // host, port and path.
        System.setProperty("bus.analytics.server", server.startHttps().removePrefix("https://") + "/analytics-query.example")
        System.setProperty("bus.analytics.certificate", server.certificate().path)
    }

    @After
    fun stop() {
        System.clearProperty("bus.analytics.server")
        System.clearProperty("bus.analytics.certificate")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        server.stop()
    }

    /** The batches the stand-in took once the given check holds of them (at most 10 s). */
    private fun batches(done: (JSONArray) -> Boolean): JSONArray {
        var batches = JSONArray()
        // Up to 100 fetches, 100 ms apart. If the check never holds, the last fetch is still
        // returned, so the caller's assertions fail on what did arrive rather than this method
        // throwing.
        for (i in 0 until 100) {
            batches = JSONArray(URL("$base/analytics-query.example/v1/public/yql").readText())
            if (done(batches)) break
            Thread.sleep(100)
        }
        return batches
    }

    private fun events(batch: JSONObject) = batch.getJSONArray("r").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }

    /**
     * While the app is young, every third event sends the buffer as a batch; a flush sends the rest.
     * Each batch is numbered and counts its events, and the events carry the batch parameters and
     * their numbers in the order they were logged in.
     */
    @Test
    fun eventsGoOutInBatchesOfThreeThenAtAFlush() {
        val sdk = util.analyticsSdk()
        val started = CountDownLatch(1)
        sdk.forceRefreshAsync { started.countDown() }
        // The result of await is ignored, so after 10 s without the callback the test goes on
        // anyway.
        started.await(10, TimeUnit.SECONDS)
        sdk.setBatchParam("trip", "42")
        for (i in 1..7) {
            sdk.logEvent("tap$i", tracking.LogParams())
            Thread.sleep(100)
        }
        sdk.flush()
        // Keeps only events whose names start with tap, so the SDK's own events never count toward
        // the seven.
        val taps = { b: List<JSONObject> -> b.flatMap { events(it) }.map { it.getJSONObject("pp") }.filter { it.optString("_E").startsWith("tap") } }
        val batches = batches { b -> taps((0 until b.length()).map { b.getJSONObject(it) }).size == 7 }
        // Uploads may finish out of order: the batches by their numbers.
        val sent = (0 until batches.length()).map { batches.getJSONObject(it) }.sortedBy { it.getJSONObject("bp").getInt("_bn") }
        println("analytics endpoint got the batches: $sent")
        // The SDK's own start event may come first, in the first batch.
        sent.dropLast(1).forEach { assertEquals(3, events(it).size) }
        assertEquals(sent.map { events(it).size }, sent.map { it.getJSONObject("bp").getInt("_evcnt") })
        val numbers = sent.flatMap { events(it) }.map { it.getJSONObject("pp").getLong("_sqno") }
        // Sequence numbers must run from 1 to n without a gap across the sorted batches. With 8
        // events, they must be 1 through 8 in the order the events were logged.
        assertEquals((1L..numbers.size).toList(), numbers)
        val pageParams = taps(sent)
        assertEquals((1..7).map { "tap$it" }, pageParams.map { it.getString("_E") })
        pageParams.forEach { assertEquals("42", it.getString("trip")) }
    }

    /** A batch written while there is no network waits on disk and goes out with the next one once there is. */
    @Test
    fun aBatchWrittenOfflineGoesOutOnceTheNetworkIsBack() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // Saves the current network info, then reports no network; the saved value is put back
        // once the offline events are logged.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val sdk = util.analyticsSdk()
        (1..3).forEach { sdk.logEvent("offline$it", tracking.LogParams()) }
        Thread.sleep(1000)
        // batches { true } returns after the first fetch, so this checks that nothing arrived in
        // the second after logging.
        assertEquals(0, batches { true }.length())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        (1..3).forEach { sdk.logEvent("online$it", tracking.LogParams()) }
        val names = { b: JSONArray -> (0 until b.length()).flatMap { events(b.getJSONObject(it)) }.map { it.getJSONObject("pp").optString("_E") } }
        // The o prefix matches both the offline and the online names.
        val batches = batches { names(it).count { name -> name.startsWith("o") } == 6 }
        println("analytics endpoint got the batches: $batches")
        // Both sides are sorted, so the order of events across batches does not matter.
        assertEquals((1..3).flatMap { listOf("offline$it", "online$it") }.sorted(), names(batches).filter { it.startsWith("o") }.sorted())
    }

    /** A batch whose upload fails (the endpoint is down) waits; it is sent again with the next one once the endpoint is back. */
    @Test
    fun aFailedUploadIsSentAgainOnceTheEndpointIsBack() {
        // Only the HTTPS side goes down; the HTTP side keeps answering batches().
        server.stopHttps()
        val sdk = util.analyticsSdk()
        val started = CountDownLatch(1)
        sdk.forceRefreshAsync { started.countDown() }
        started.await(10, TimeUnit.SECONDS)
        (1..3).forEach { sdk.logEvent("down$it", tracking.LogParams()) }
        // The batch file is taken up within two seconds of its writing, and its upload fails.
        Thread.sleep(3000)
        server.startHttps()
        (1..3).forEach { sdk.logEvent("up$it", tracking.LogParams()) }
        val names = { b: JSONArray -> (0 until b.length()).flatMap { events(b.getJSONObject(it)) }.map { it.getJSONObject("pp").optString("_E") } }
        val batches = batches { names(it).count { name -> name.startsWith("down") || name.startsWith("up") } == 6 }
        println("analytics endpoint got the batches: $batches")
        assertEquals((1..3).flatMap { listOf("down$it", "up$it") }.sorted(), names(batches).filter { it.startsWith("down") || it.startsWith("up") }.sorted())
    }

    /** Run as the analytics example: the screen views of a screen closed twice reach the endpoint stand-in in a batch. */
    @Test
    fun theAppsScreenViewsReachTheEndpointAsUploadedBatches() {
        // Each close of the screen logs its view; the first one starts the SDK, whose lifecycle
        // watch then flushes the events to a batch as the second one pauses.
        repeat(2) {
            // setup() runs create, start and resume, so the finish and the explicit pause, stop
            // and destroy take the screen through a full close.
            val screen = Robolectric.buildActivity(ColorActivity::class.java).setup()
            screen.get().finish()
            screen.pause().stop().destroy()
            Thread.sleep(500)
        }
        // Finds the first event of type pv in any batch, or null while none has arrived.
        val screenView = { b: JSONArray -> (0 until b.length()).flatMap { events(b.getJSONObject(it)) }.firstOrNull { it.getString("t") == "pv" } }
        val batches = batches { screenView(it) != null }
        println("analytics endpoint got ${batches.length()} batch(es); the screen view: ${screenView(batches)}")
        assertEquals(app.getString(resources.ResourceStrings.colorsScreenName), screenView(batches)!!.getJSONObject("pp").getString("_sn"))
    }
}
