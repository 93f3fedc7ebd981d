package com.quatador.mobile.client.android.abu.bus.route

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import database.BusDatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import route.RouteSource
import stoplist.StopItem
import stops.RouteFragment
import transit.server.BusAppServer
import transit.server.TransitServer

@RunWith(RobolectricTestRunner::class)
class RouteActivityV2Test {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server: TransitServer = BusAppServer.create()

    @Before
    fun startServer() {
        val base = server.start()
        System.setProperty("bus.update.base", "$base/update.bus.example")
        System.setProperty("bus.api.base", "$base/api.bus.example")
        BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.insertRoutes(it, listOf(RouteSource.fetchRoute(1001))) }
    }

    @After
    fun stopServer() {
        System.clearProperty("bus.update.base")
        System.clearProperty("bus.api.base")
        server.stop()
    }

    @Test
    fun theRouteShowsEachDirectionsOwnStopsInOrderWithTheirEstimates() {
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            val pager = activity.findViewById<ViewPager>(R.id.view_pager)
            assertEquals(listOf("往撫遠街", "往板橋"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })

            val first = awaitStops(activity)
            assertEquals(listOf("板橋車站", "捷運西門站", "臺北車站", "捷運忠孝復興站", "市政府", "撫遠街"), first.map { it.data.stop.stopName })
            // every stop has the stand-in's estimate, shown on its row
            assertTrue(first.all { it.data.estimate!!.seconds in 0 until 600 && it.data.trackers.isNotEmpty() })
            val row = shownList(activity).getChildAt(0)
            assertTrue(row.findViewById<TextView>(R.id.stop_estimate).text.matches(Regex("Arriving|\\d+ min")))

            pager.currentItem = 1
            assertEquals(listOf(100111, 100112, 100113, 100114, 100115, 100116), awaitStops(activity).map { it.data.stop.stopId })
        }
    }

    /** The stop list of the page on show. */
    private fun shownList(activity: RouteActivityV2): StopRecyclerView =
        activity.supportFragmentManager.fragments.filterIsInstance<RouteFragment>().first { it.isResumed }.view as StopRecyclerView

    /** The stops of the page on show once their estimates have come. */
    private fun awaitStops(activity: RouteActivityV2): List<StopItem> {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val stops = shownList(activity).getStopAdapter()?.stops.orEmpty()
            if (stops.isNotEmpty() && stops.all { it.data.estimate != null }) return stops
            Thread.sleep(50)
        }
        throw AssertionError("no estimates")
    }
}
