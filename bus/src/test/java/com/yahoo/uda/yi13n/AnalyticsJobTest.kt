package com.yahoo.uda.yi13n

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import transit.server.AnalyticsHandlers
import transit.server.TransitServer
import java.io.File

/** The SDK only uploads over HTTPS: the JDK's TLS (not Conscrypt) takes the stand-in's certificate from the trust store setting. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AnalyticsJobTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = TransitServer()
    private val batches = AnalyticsHandlers.register(server)
    private val keyStore = File(System.getProperty("java.io.tmpdir"), "analytics-stand-in.p12")
    private val base = server.startHttps(keyStore, "stand-in")

    init {
        System.setProperty("javax.net.ssl.trustStore", keyStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("bus.analytics.server", base.removePrefix("https://") + "/analytics-query.example")
    }

    @After
    fun stop() {
        listOf("bus.analytics.server", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
            .forEach { System.clearProperty(it) }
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
        var screenView: JSONObject? = null
        repeat(100) {
            if (screenView == null) {
                screenView = synchronized(batches) { batches.toList() }
                    .flatMap { batch -> batch.getJSONArray("r").let { r -> (0 until r.length()).map { r.getJSONObject(it) } } }
                    .firstOrNull { it.getString("t") == "pv" }
                Thread.sleep(100)
            }
        }
        println("analytics endpoint got ${batches.size} batch(es); the screen view: $screenView")
        assertEquals(app.getString(resources.ResourceStrings.colorsScreenName), screenView!!.getJSONObject("pp").getString("_sn"))
    }
}
