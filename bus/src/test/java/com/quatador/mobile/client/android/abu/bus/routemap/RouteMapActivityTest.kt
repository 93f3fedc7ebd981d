/*
 * Checks that the route map draws one marker per stop and one line for the route, and that
 * choosing a direction from the path label changes the label. The route is saved straight into the
 * database, and the test then hands the screen a recording map as its host would.
 */
package com.quatador.mobile.client.android.abu.bus.routemap

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import database.BusDatabaseHelper
import model.BusRoute
import model.BusStopInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import transit.maps.RecordingMap

@RunWith(RobolectricTestRunner::class)
class RouteMapActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theMapShowsTheRoutesStopsAndLineAndThePathCanBePicked() {
        BusDatabaseHelper.openDatabase(app).use {
            // The two stops belong to route key 3070, the key the screen is opened with below.
            val stops = listOf(BusStopInfo(3070, 1, "Station", 25.04, 121.51), BusStopInfo(3070, 2, "Market", 25.03, 121.50))
            // pathNames maps each direction index to its label. Index 0 is the one shown first,
            // and index 1 is the one picked later.
            BusDatabaseHelper.insertRoutes(it, listOf(BusRoute(307, 3070, "307", pathNames = mapOf(0 to "To Banqiao", 1 to "To Xinyi"), stops = stops)))
        }
        val map = RecordingMap()
        val intent = Intent(app, RouteMapActivity::class.java).putExtra("routeKey", 3070)
        Robolectric.buildActivity(RouteMapActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            // the host hands the map over once it is ready; the route loads then
            activity.onMapReady(map.map)
            // The route loads after onMapReady, so the main looper is idled before the drawing is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("Station", "Market"), map.markers.map { it.title })
            // Both stops are on one line, so the line has two points.
            assertEquals(2, map.polylines.single().points.size)
            val path = activity.findViewById<TextView>(R.id.path_text)
            assertEquals("To Banqiao", path.text.toString())

            path.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Tapping the label opens a list of the path names. Item 1 is "To Xinyi", and once the
            // looper is idled the label shows it.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, 1, 1L)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("To Xinyi", path.text.toString())
        }
    }
}
