package com.yahoo.uda.yi13n

import android.app.Application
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
import transit.server.BusAppServer
import java.net.URL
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
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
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

    /** Run as the analytics example: the screen views of a screen closed twice reach the endpoint stand-in in a batch. */
    @Test
    fun theAppsScreenViewsReachTheEndpointAsUploadedBatches() {
        // Each close of the screen logs its view; the first one starts the SDK, whose lifecycle
        // watch then flushes the events to a batch as the second one pauses.
        repeat(2) {
            val screen = Robolectric.buildActivity(ColorActivity::class.java).setup()
            screen.get().finish()
            screen.pause().stop().destroy()
            Thread.sleep(500)
        }
        var batches = JSONArray()
        var screenView: JSONObject? = null
        for (i in 0 until 100) {
            batches = JSONArray(URL("$base/analytics-query.example/v1/public/yql").readText())
            screenView = (0 until batches.length()).map { batches.getJSONObject(it).getJSONArray("r") }
                .flatMap { r -> (0 until r.length()).map { r.getJSONObject(it) } }
                .firstOrNull { it.getString("t") == "pv" }
            if (screenView != null) break
            Thread.sleep(100)
        }
        println("analytics endpoint got ${batches.length()} batch(es); the screen view: $screenView")
        assertEquals(app.getString(resources.ResourceStrings.colorsScreenName), screenView!!.getJSONObject("pp").getString("_sn"))
    }
}
