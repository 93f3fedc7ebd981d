/*
 * A JUnit rule that starts a server created by BusAppServer before each test and stops it
 * afterwards, pointing the app at it through the bus.api.base system property. Its companion gives
 * tests a GPS position and a polling wait on asynchronous UI work.
 */
package com.quatador.mobile.client.android.abu.bus

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer
import transit.server.TransitServer

/** Runs the bus app's server stand-in for a test, the app's API setting pointing at it. */
class TransitServerRule : ExternalResource() {
    private lateinit var server: TransitServer

    override fun before() {
        server = BusAppServer.create()
        // The base URL is the address that start returns plus a fixed path, so each test's app
        // talks to the port that its own server bound.
        System.setProperty("bus.api.base", server.start() + "/api.bus.example")
    }

    override fun after() {
        // The property is cleared before the server stops, so nothing read after the test still
        // names the freed port.
        System.clearProperty("bus.api.base")
        server.stop()
    }

    companion object {
        /** Grants the location permission and puts the device at the position, as its GPS reports it. */
        fun deviceAt(latitude: Double, longitude: Double) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val manager = shadowOf(app.getSystemService(LocationManager::class.java))
            manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // The fix is stamped with the current time rather than left at zero, and is set as the
            // GPS provider's last known location.
            manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                time = System.currentTimeMillis()
            })
        }

        /** Lets the main looper and the app's background loads run until [done] holds (5 s at most). */
        fun waitFor(done: () -> Boolean) {
            // Each round runs the main looper's queued work, checks done, and then sleeps 20 ms so
            // background threads can progress. If done never holds within 5 s, the test fails with
            // an AssertionError.
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
            throw AssertionError("timed out")
        }
    }
}
