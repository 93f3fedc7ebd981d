/*
 * Calls PlaceApi directly against the server the AroundServer rule starts, with no screen
 * involved. It checks the passby, nearby, autocomplete and directions answers for fixed points,
 * the same points the screen tests use.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import network.PlaceApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The place answers the screens rest on, through the app's client and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaceServerRulesTest {

    @get:Rule
    val server = AroundServer()

    @Test
    fun aPlacesStopsAreThoseOfItsNameNearThePointAndNoneElsewhere() {
        // single fails unless exactly one place of that name comes back, and that place must hold
        // the 8 stops the nearby screen counts estimates for.
        assertEquals(8, PlaceApi.passby("臺北車站", 25.0466, 121.517).single().stops.size)
        // a name that has no stop near the point, and a point with no stop near
        assertTrue(PlaceApi.passby("市政府", 25.0466, 121.517).isEmpty())
        assertTrue(PlaceApi.nearby(24.0, 121.0).isEmpty())
    }

    @Test
    fun suggestionsAreTheStopsHoldingTheQueryNearestFirstAndAFarTripHasNoPlan() {
        // Only the point differs between these two queries, and the order flips, so suggestions
        // are ranked by distance from the point given.
        assertEquals(listOf("臺北轉運站", "臺北車站"), PlaceApi.autocomplete("臺北", 25.0491, 121.5161).toPOIResult().result.map { it.name })
        assertEquals(listOf("臺北車站", "臺北轉運站"), PlaceApi.autocomplete("臺北", 25.0466, 121.517).toPOIResult().result.map { it.name })
        // The departure time goes in seconds. routes may be null, so orEmpty makes an absent list
        // count as no plan.
        assertTrue(PlaceApi.directions(25.0466, 121.517, 22.6, 120.3, System.currentTimeMillis() / 1000).routes.orEmpty().isEmpty())
    }
}
