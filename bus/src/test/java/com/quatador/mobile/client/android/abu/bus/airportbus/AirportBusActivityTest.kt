/*
 * Seeds the bus database with three routes, then opens AirportBusActivity and checks its Compose
 * screen. The first airport lists only a route with a stop nearby, and an airport with no such
 * route shows the empty message. Tapping a route starts RouteActivityV2 with that route's key. A
 * second launch with the same intent checks that the airport tab chosen last is shown again.
 */
package com.quatador.mobile.client.android.abu.bus.airportbus

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import database.BusDatabaseHelper
import model.BusRoute
import model.BusStopInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AirportBusActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun routesPerAirportOpenTheRouteAndTheLastTabIsKept() {
        BusDatabaseHelper.openDatabase(app).use {
            // The use block closes the database before the activity starts. Each route's stop
            // position decides which airport lists it.
            BusDatabaseHelper.insertRoutes(it, listOf(
                BusRoute(1, 1001, "307", "Banqiao - Fuyuan St", stops = listOf(BusStopInfo(1001, 1, "Fuyuan St", 25.052, 121.579))),
                BusRoute(2, 3001, "1610", "Taipei - Kaohsiung", stops = listOf(BusStopInfo(3001, 2, "Kaohsiung Station", 22.639, 120.302))),
                BusRoute(3, 1002, "R5", "Shulin - Banqiao", stops = listOf(BusStopInfo(1002, 3, "Shulin", 24.9913, 121.4206)))))
        }
        val intent = Intent(app, AirportBusActivity::class.java)
        ActivityScenario.launch<AirportBusActivity>(intent).use { scenario ->
            // Songshan Airport: the route passing within 10 km; R5's stop lies 16 km away
            compose.waitUntil(5000) { runCatching { compose.onNodeWithText("Banqiao - Fuyuan St").assertExists() }.isSuccess }
            compose.onNodeWithText("Shulin - Banqiao").assertDoesNotExist()
            compose.onNodeWithText("Taoyuan Airport").performClick()
            compose.onNodeWithText("No routes serve this airport.").assertExists()
            compose.onNodeWithText("Kaohsiung Airport").performClick()
            compose.onNodeWithText("1610").performClick()
            // nextStartedActivity returns the intent that the tap started. It must name
            // RouteActivityV2 and carry 3001, the key of the 1610 route, defaulting to 0 if the
            // extra is absent.
            val route = shadowOf(app).nextStartedActivity
            assertEquals(RouteActivityV2::class.java.name, route.component?.className)
            assertEquals(3001, route.getIntExtra("routeKey", 0))
        }
        // A fresh launch shows the Kaohsiung route without a tap, which proves the tab chosen in
        // the first launch was kept after that activity closed.
        ActivityScenario.launch<AirportBusActivity>(intent).use {
            compose.waitUntil(5000) { runCatching { compose.onNodeWithText("Taipei - Kaohsiung").assertExists() }.isSuccess }
        }
    }
}
