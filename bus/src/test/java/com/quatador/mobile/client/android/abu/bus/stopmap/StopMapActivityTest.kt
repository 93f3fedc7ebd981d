/*
 * Drives the stop map against the nearby server rule. The database is seeded with route 1001, the
 * device is placed at a fixed point, and a recording map is handed to the activity's onMapReady so
 * that markers and camera moves can be read. The test checks the stops marked at the starting
 * zoom, that an info window opens the passing-buses screen for its stop, and that markers vanish
 * below zoom 16 and come back from it.
 */
package com.quatador.mobile.client.android.abu.bus.stopmap

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.maps.CameraUpdateFactory
import com.quatador.mobile.client.android.abu.bus.nearby.AroundServer
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import database.BusDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import route.RouteSource
import transit.maps.RecordingMap

@RunWith(RobolectricTestRunner::class)
class StopMapActivityTest {

    @get:Rule
    val server = AroundServer()

    @Test
    fun theStopsInViewAreMarkedFromZoom16AndAnInfoWindowOpensTheirBuses() {
        BusDatabaseHelper.openDatabase(server.app).use { db ->
            BusDatabaseHelper.insertRoutes(db, listOf(RouteSource.fetchRoute(1001)))
        }
        server.at(25.0466, 121.517)
        val map = RecordingMap()
        ActivityScenario.launch<StopMapActivity>(Intent(server.app, StopMapActivity::class.java)).use { scenario ->
            scenario.onActivity { it.onMapReady(map.map) }
            // at zoom 18 around the device: the station's stops, one marker for the name
            server.await { map.markers.isNotEmpty() }
            assertEquals(listOf("臺北車站"), map.markers.map { it.title })

            map.clickInfoWindow("臺北車站")
            val passby = shadowOf(server.app).nextStartedActivity
            assertEquals(PassbyActivity::class.java.name, passby.component!!.className)
            assertEquals("臺北車站", passby.getStringExtra("name"))
            assertEquals(25.0466, passby.getDoubleExtra("lat", 0.0), 1e-3)

            // below zoom 16 no markers; from it the stops in view again
            scenario.onActivity { map.map.moveCamera(CameraUpdateFactory.zoomTo(15f)) }
            // Markers are redrawn after a camera move rather than during it, so each step waits
            // instead of asserting at once.
            server.await { map.markers.isEmpty() }
            scenario.onActivity { map.map.moveCamera(CameraUpdateFactory.zoomTo(16f)) }
            server.await { map.markers.any { it.title == "臺北車站" } }
        }
    }
}
