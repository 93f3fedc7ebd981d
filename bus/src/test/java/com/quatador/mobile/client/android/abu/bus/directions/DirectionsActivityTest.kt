/*
 * Plans a trip from the device's position to a stop, then follows a plan into the route screen and
 * onto the map. The AroundServer rule supplies the application, the faked position and an await
 * helper. Routes 1001 and 1003 are stored first so that plans can use them. The map intent is
 * caught inside the first scenario and launched after it closes, with a recording map in place of
 * the real one.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.quatador.mobile.client.android.abu.bus.nearby.AroundServer
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import database.BusDatabaseHelper
import model.BusStopInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import route.RouteSource
import transit.maps.RecordingMap

@RunWith(RobolectricTestRunner::class)
class DirectionsActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = AroundServer()

    @Test
    fun fromHereToAStopTheBusPlansOpenTheirRouteAndAreDrawnOnTheMap() {
        // Both routes are fetched and stored before the screen opens.
        BusDatabaseHelper.openDatabase(server.app).use { db -> BusDatabaseHelper.insertRoutes(db, listOf(1001, 1003).map { RouteSource.fetchRoute(it) }) }
        // The faked device position that the trip starts from.
        server.at(25.0466, 121.517)
        val cityHall = BusStopInfo(1001, 100105, "市政府", 25.041, 121.5654)
        var map: Intent? = null
        ActivityScenario.launch<DirectionsActivity>(Intent(server.app, DirectionsActivity::class.java).putExtra("bundle_key_destination_stop", cityHall)).use {
            compose.onNodeWithText("To: 市政府").assertExists()
            // from here once the device's position has come
            server.await { runCatching { compose.onNodeWithText("Find buses").assertIsEnabled() }.isSuccess }
            compose.onNodeWithText("Find buses").performClick()
            // Passing true makes this a substring match, so every plan row that starts with Route
            // counts.
            server.await { compose.onAllNodesWithText("Route ", true).fetchSemanticsNodes().isNotEmpty() }
            // the soonest first, by 307 or 忠孝幹線 as the timetable has them
            compose.onAllNodesWithText("Route ", true)[0].performClick()
            val route = shadowOf(server.app).nextStartedActivity
            assertEquals(RouteActivityV2::class.java.name, route.component!!.className)
            // Either route may come first.
            assertTrue(route.getIntExtra("routeKey", 0) in listOf(1001, 1003))

            compose.onAllNodesWithText("Map")[0].performClick()
            map = shadowOf(server.app).nextStartedActivity
        }
        val recording = RecordingMap()
        // map!! holds the intent caught from the first plan's Map button inside the earlier
        // scenario.
        ActivityScenario.launch<DirectionsMapActivity>(map!!).use { scenario ->
            scenario.onActivity { it.onMapReady(recording.map) }
            // the ride through its stops between the walks, with the start, the stop boarded at and the end
            assertTrue(recording.polylines.any { it.points.size == 3 })
            assertEquals(3, recording.markers.size)
            assertTrue(recording.markers.any { it.title!!.endsWith(" 臺北車站") })
        }
    }
}
