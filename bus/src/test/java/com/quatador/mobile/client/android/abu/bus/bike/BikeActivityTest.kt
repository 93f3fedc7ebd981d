/*
 * Opens BikeActivity at two positions against the TransitServerRule server and waits for the named
 * station to appear in the Compose list. It then hands the screen's BikeMapView a RecordingMap and
 * reads the titles of the markers placed on it. stationsAt runs an optional check while the
 * activity is still open, and find locates the map view by a depth-first search from the decor
 * view.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.TransitServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import transit.maps.RecordingMap

@RunWith(RobolectricTestRunner::class)
class BikeActivityTest {

    @get:Rule
    val server = TransitServerRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Opens the bike map at a position as startWithLocation does; gives the markers' titles once [first] is listed. */
    private fun stationsAt(latitude: Double, longitude: Double, first: String, check: () -> Unit = {}): List<String> {
        // The position travels as the key_latitude and key_longitude extras.
        val intent = Intent(app, BikeActivity::class.java).putExtra("key_latitude", latitude).putExtra("key_longitude", longitude)
        ActivityScenario.launch<BikeActivity>(intent).use { scenario ->
            compose.waitUntil(5000) { compose.onAllNodesWithText(first, substring = true).fetchSemanticsNodes().isNotEmpty() }
            val map = RecordingMap()
            // the host hands the map over once it is ready
            scenario.onActivity { find(it.window.decorView)!!.onMapReady(map.map) }
            check()
            // Titles come in the order the markers were recorded, and a null title fails with
            // NullPointerException.
            return map.markers.map { it.title!! }
        }
    }

    /**
     * Returns the view itself if it is a BikeMapView, otherwise the first match among its children
     * in order, or null.
     */
    private fun find(view: View): BikeMapView? = view as? BikeMapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    @Test
    fun stationsNearTwoPositionsAreListedAndMarked() {
        // Ximen: the two stations within 2 km, nearest first; one picked in the legend is shown
        val ximen = stationsAt(25.0421, 121.5081, "捷運西門站(6號出口) ·") {
            compose.onNodeWithText("臺北車站東 ·", substring = true).performClick()
            compose.onNodeWithText("臺北車站東: ", substring = true).assertExists()
        }
        assertEquals(listOf("捷運西門站(6號出口)", "臺北車站東"), ximen)
        // Taipei City Hall
        assertEquals(listOf("市政府廣場"), stationsAt(25.041, 121.5654, "市政府廣場 ·"))
    }
}
