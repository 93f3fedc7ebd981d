/*
 * A JUnit rule that starts the server from BusAppServer.create() before each test and points the
 * bus.update.base and bus.api.base system properties at paths under its base address. After the
 * test it clears those properties and stops the server. During a test, at puts the device at a
 * point through Robolectric's shadows, and await drains the main looper while answers come back on
 * other threads.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer
import transit.server.TransitServer

/**
 * The bus app's server stand-in for a test, with the settings pointed at it; [at] grants the
 * location and puts the device there, as the user and the GPS would.
 */
class AroundServer : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val server: TransitServer = BusAppServer.create()

    override fun before() {
        // start returns the base address both properties are built from, so the properties are set
        // only once the server is running.
        val base = server.start()
        System.setProperty("bus.update.base", "$base/update.bus.example")
        System.setProperty("bus.api.base", "$base/api.bus.example")
    }

    override fun after() {
        // The properties are cleared before the server stops, so none of them outlives it into the
        // next test, which gets a new rule instance.
        System.clearProperty("bus.update.base")
        System.clearProperty("bus.api.base")
        server.stop()
    }

    fun at(latitude: Double, longitude: Double) {
        // Both permissions are granted on every call, so the app finds location allowed whether it
        // asks for fine or coarse access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    /** Lets the main thread run until [done] holds, 10 s at most (the server answers on other threads). */
    fun await(done: () -> Boolean) {
        // 200 rounds with a 50 ms sleep bound the wait near 10 s. done is checked after each idle,
        // so a condition that already holds returns after one idle and no sleep.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
