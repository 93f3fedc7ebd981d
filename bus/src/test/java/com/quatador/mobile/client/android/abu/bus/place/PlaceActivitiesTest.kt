/*
 * Tests the place picker and the place search under the server rule, each through its activity
 * result contract. createIntent builds the launch intent, the test acts on the screen, and
 * parseResult turns the activity's result back into the place picked. The picker is a View screen
 * with a map and is handed a RecordingMap so the markers it adds can be read. The search is a
 * Compose screen driven through its edit_place field.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.app.Activity
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.nearby.AroundServer
import database.BusDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import route.RouteSource
import transit.maps.RecordingMap

@RunWith(RobolectricTestRunner::class)
class PlaceActivitiesTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = AroundServer()

    @Test
    fun thePickerShowsThePlacesAroundAndReturnsTheOnePicked() {
        val here = Place.builder().setId("").setLatLng(LatLng(25.0466, 121.517)).build()
        val contract = PlacePickerActivity.PlaceResultContract()
        val intent = contract.createIntent(server.app, PlacePickerActivity.ContractInput(here, false))
        // The activity draws on map.map, and RecordingMap keeps the markers added to it for the
        // assertions.
        val map = RecordingMap()
        ActivityScenario.launchActivityForResult<PlacePickerActivity>(intent).use { scenario ->
            scenario.onActivity { it.onMapReady(map.map) }
            // the first camera idle searches the places around: markers and a list
            server.await { map.markers.size == 2 }
            assertEquals(listOf("臺北車站", "臺北轉運站"), map.markers.map { it.title })
            scenario.onActivity {
                val list = it.findViewById<RecyclerView>(R.id.recycler_view_place_picker)
                // The list is measured and laid out by hand so its rows get view holders. Position
                // 1 must be bound for the lookup below to return non-null.
                list.measure(0, 0)
                list.layout(0, 0, 400, 800)
                val row = list.findViewHolderForAdapterPosition(1)!!.itemView
                assertEquals("臺北轉運站", row.findViewById<TextView>(R.id.place_name).text)
                // The row click must finish the picker with RESULT_OK and that place, which
                // scenario.result then holds.
                row.performClick()
            }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            val picked = contract.parseResult(scenario.result.resultCode, scenario.result.resultData)
            // parseResult gives a PlacePickerResult, and the cast fails the test unless it is the
            // PlaceResult case.
            assertEquals("臺北轉運站", (picked as PlacePickerActivity.PlacePickerResult.PlaceResult).result.name)
        }
    }

    @Test
    fun theSearchSuggestsStopsAndRoutesByNameAndReturnsThePlacePicked() {
        // Route 1001 is fetched through RouteSource and stored first, so that searching for its
        // number can suggest it.
        BusDatabaseHelper.openDatabase(server.app).use { db -> BusDatabaseHelper.insertRoutes(db, listOf(1001).map { RouteSource.fetchRoute(it) }) }
        val contract = PlaceSearchActivity.PlaceSearchResultContract()
        ActivityScenario.launchActivityForResult<PlaceSearchActivity>(contract.createIntent(server.app, LatLng(25.0466, 121.517))).use { scenario ->
            compose.onNode(hasTestTag("edit_place")).performTextReplacement("307")
            // This is a substring match, since the suggestion's text goes on past the route
            // number.
            server.await { compose.onAllNodesWithText("Route 307 ", true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("edit_place")).performTextReplacement("市政")
            // performTextReplacement drops the earlier query, so these suggestions come from 市政
            // alone.
            server.await { compose.onAllNodesWithText("市政府").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Bus stop").assertExists()
            compose.onNodeWithText("市政府").performClick()
            // The click ends the search with a result, so scenario.result can be read right after
            // it.
            val place = contract.parseResult(scenario.result.resultCode, scenario.result.resultData)!!
            assertEquals("市政府", place.name)
            // The latitude is compared within 1e-3.
            assertEquals(25.041, place.latLng.latitude, 1e-3)
        }
        // the place picked comes first before a query is typed
        ActivityScenario.launch<PlaceSearchActivity>(contract.createIntent(server.app, LatLng(25.0466, 121.517))).use {
            // This second launch types nothing, so the name can only come from the pick made in
            // the first launch.
            server.await { compose.onAllNodesWithText("市政府").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
