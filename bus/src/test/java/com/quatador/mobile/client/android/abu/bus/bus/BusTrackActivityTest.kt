/*
 * Follows one bus on the tracking screen, with a recording map in place of the map fragment. The
 * route and bus come from BusData: the last bus on the route's first path at the current time. The
 * screen is opened with that bus's plate and an alias. Loads run off the main thread, so each test
 * idles the main looper in rounds until the map, the list or the offline view settles. The tests
 * cover a running bus, a plate with no bus, and a route that loads before the map arrives.
 */
package com.quatador.mobile.client.android.abu.bus.bus

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.ApiServerRule
import com.quatador.mobile.client.android.abu.bus.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transit.maps.RecordingMap
import transit.server.BusData

@RunWith(RobolectricTestRunner::class)
class BusTrackActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val server = ApiServerRule()

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Runs the main looper while the tracker's polls and the route's load come in. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 200 rounds of running the main looper, 25 ms apart, which is about five seconds in
        // all before the test gives up.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("the screen did not load")
    }

    /**
     * The alias appears after the plate in the title, and the bus id picks the bus to follow.
     */
    private fun intent(busId: String) = Intent(app, BusTrackActivity::class.java).putExtra("alias", "Mine").putExtra("busId", busId)

    @Test
    fun aRunningBusIsFollowedOnTheMapWithItsRouteAndNumberedStops() {
        val route = BusData.load().route(1001)
        val path = route.paths[0]
        val bus = BusData.buses(route, path, System.currentTimeMillis() / 1000).last()
        val map = RecordingMap()
        Robolectric.buildActivity(BusTrackActivity::class.java, intent(bus.plate())).use { controller ->
            // the host hands the map over as the screen's map fragment is made
            val activity = controller.create().get()
            // onMapReady is called by hand between create and start, in the place where the map
            // fragment's callback would come.
            activity.onMapReady(map.map)
            controller.start().resume().visible()
            val stops = activity.findViewById<RecyclerView>(R.id.recycler_view)
            // Done when both polylines are drawn, the list holds every stop of the path, and the
            // bus marker (the one at z-index 1) is placed.
            idleUntil { map.polylines.size == 2 && stops.adapter?.itemCount == path.stops.size && map.markers.any { it.zIndex == 1f } }

            assertEquals("${bus.plate()} (Mine)", activity.supportActionBar!!.title)
            assertEquals("307 - ${path.name}", activity.findViewById<TextView>(R.id.route_text).text.toString())
            val busMarker = map.markers.single { it.zIndex == 1f }
            // The bus marker is turned to the bus's bearing, within half a degree.
            assertEquals(bus.bearing(), busMarker.rotation, 0.5f)
            // Every other marker counts as a stop. Comparing sets of coordinates checks that the
            // stop positions match, in any order.
            val stopMarkers = map.markers.filter { it.zIndex != 1f }.map { it.position.latitude to it.position.longitude }.toSet()
            assertEquals(path.stops.map { it.lat to it.lon }.toSet(), stopMarkers)

            // the list scrolls to the bus's stop, the one row that shows the bus
            val rows = (0 until stops.childCount).map { stops.getChildAt(it) as TextView }
            // Index 2 of compoundDrawables is the right-hand drawable. Only rows attached to the
            // list are read, so the bus's row must already be scrolled into view. For example,
            // stopIndex 4 gives " 5. " and then the stop name, with the number padded to two
            // characters.
            val marked = rows.filter { it.compoundDrawables[2] != null }.map { it.text.toString() }
            assertEquals(listOf(String.format("%2s. %s", bus.stopIndex + 1, path.stops[bus.stopIndex].name)), marked)
        }
    }

    @Test
    fun aBusThatIsNotRunningShowsOffline() {
        // A plate that no running bus has.
        Robolectric.buildActivity(BusTrackActivity::class.java, intent("0000-0000")).setup().use { controller ->
            val activity = controller.get()
            activity.onMapReady(RecordingMap().map)
            val offline = activity.findViewById<TextView>(R.id.offline_text)
            idleUntil { offline.visibility == View.VISIBLE }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.container).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loader).visibility)
        }
    }

    @Test
    fun theRouteLineLoadedBeforeTheMapIsDrawnOnceTheMapComes() {
        val route = BusData.load().route(1001)
        val bus = BusData.buses(route, route.paths[0], System.currentTimeMillis() / 1000).last()
        val map = RecordingMap()
        Robolectric.buildActivity(BusTrackActivity::class.java, intent(bus.plate())).setup().use { controller ->
            val activity = controller.get()
            // the route and its line come in while the host is still making the map
            idleUntil { activity.findViewById<View>(R.id.container).visibility == View.VISIBLE }
            activity.onMapReady(map.map)
            // The test does not idle after onMapReady, so the stored route line must be drawn at
            // once when the map arrives.
            assertEquals(2, map.polylines.size)
        }
    }
}
