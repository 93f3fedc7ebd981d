/*
 * Drives the route screen end to end against a local transit server, with route 1001 saved in the
 * database before each test. It checks the per-direction pages and their estimates, the stop
 * actions, the report dialog with its sign-in step, the back-press promotion, the route map, the
 * favourite and the timetable link. Most tests launch the screen by route key, wait through
 * awaitStops until every stop on the page on show has an estimate, and then read what the screen
 * started from Robolectric's record. The dialog and awaitStops helpers poll the main looper in
 * short sleeps, because the data arrives from background work.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.TransitServerRule
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import database.BusDatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import busdata.BusStopInfo
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import com.quatador.mobile.client.android.abu.bus.core.alarm.AlarmService
import com.quatador.mobile.platform.phoenix.core.SignInFlow
import device.AndroidKeyStoreStandIn
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import report.RouteReportViewModel
import route.RouteSource
import transit.maps.RecordingMap
import stoplist.StopItem
import stops.RouteFragment
import transit.server.BusAppServer
import transit.server.TransitServer

@RunWith(RobolectricTestRunner::class)
class RouteActivityV2Test {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance creates its own server, which startServer starts and stopServer stops.
     */
    private val server: TransitServer = BusAppServer.create()

    @Before
    fun startServer() {
        // The screen finds its endpoints through system properties, so the server must be started
        // and these properties set before any activity is built.
        val base = server.start()
        System.setProperty("bus.update.base", "$base/update.bus.example")
        System.setProperty("bus.api.base", "$base/api.bus.example")
        // Route 1001 is fetched from the server that was just started and saved locally, because
        // the screen reads the route from the database by its key.
        BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.insertRoutes(it, listOf(RouteSource.fetchRoute(1001))) }
    }

    @After
    fun stopServer() {
        // The two login properties are set by only one test, but clearing them after every test
        // stops them leaking into the next one.
        System.clearProperty("bus.update.base")
        System.clearProperty("bus.api.base")
        System.clearProperty("bus.login.base")
        System.clearProperty("bus.login.users")
        server.stop()
    }

    @Test
    fun theRouteShowsEachDirectionsOwnStopsInOrderWithTheirEstimates() {
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)
        // setup() takes the activity through create, start and resume, and use closes the
        // controller when the block ends.
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            val pager = activity.findViewById<ViewPager>(R.id.view_pager)
            // There is one page per direction, titled by where it goes, in this order.
            assertEquals(listOf("往撫遠街", "往板橋"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })

            val first = awaitStops(activity)
            assertEquals(listOf("板橋車站", "捷運西門站", "臺北車站", "捷運忠孝復興站", "市政府", "撫遠街"), first.map { it.data.stop.stopName })
            // every stop has the stand-in's estimate, shown on its row
            assertTrue(first.all { it.data.estimate!!.seconds in 0 until 600 && it.data.trackers.isNotEmpty() })
            val row = shownList(activity).getChildAt(0)
            assertTrue(row.findViewById<TextView>(R.id.stop_estimate).text.matches(Regex("Arriving|\\d+ min")))

            // Changing the page resumes the other direction's fragment, so awaitStops then reads
            // that page's list, with stop ids 100111 to 100116 in order.
            pager.currentItem = 1
            assertEquals(listOf(100111, 100112, 100113, 100114, 100115, 100116), awaitStops(activity).map { it.data.stop.stopId })
        }
    }

    @Test
    fun aStopsAlarmActionStartsTheAlarmService() {
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            awaitStops(activity)
            // Row 2 is the third stop, 臺北車站, whose click opens a dialog of actions titled with
            // that stop's name.
            shownList(activity).getChildAt(2).performClick()
            val actions = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("臺北車站", actions.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
            // Item 0 is the first action. The looper is idled so that any work it posts runs
            // before the started service is read.
            actions.listView.performItemClick(null, 0, 0L)
            shadowOf(Looper.getMainLooper()).idle()

            val alarm = shadowOf(app).nextStartedService
            assertEquals(AlarmService::class.java.name, alarm.component!!.className)
            // The service receives the delay in seconds and the stop as a parcel, so both the 300
            // and stop id 100103 come from the chosen row.
            assertEquals(300, alarm.getIntExtra("seconds", -1))
            assertEquals(100103, alarm.getParcelableExtra<BusStopInfo>("stop")!!.stopId)
        }
    }

    @Test
    fun theReportListsTheServersQuestionsAndARatingIsSentAndKept() {
        AndroidKeyStoreStandIn.install()
        // Sign-in goes to the same local server, with the accepted users given as a property,
        // which stopServer clears afterwards.
        System.setProperty("bus.login.base", server.base())
        System.setProperty("bus.login.users", "alice:wonder1")
        val stop = BusStopInfo(1001, 100103, "臺北車站", 25.0466, 121.517, null, 0)
        // This launch passes a stop, not a route key, and the stop carries route 1001 as its first
        // value.
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("stop", stop)
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            awaitStops(activity)
            // an answer asks to sign in first when no account is signed in; once one is, it is sent
            fun answer() {
                // Each call opens the report from the menu, waits for its dialog, checks rows 0
                // and 5 as "question: answer" text, and taps row 1.
                shadowOf(activity).clickMenuItem(R.id.menu_route_report)
                val report = dialog(activity, "fragment_dialog_route_report") as AlertDialog
                assertEquals("Was the bus on time?: On time", report.listView.adapter.getItem(0))
                assertEquals("How full was it?: Full", report.listView.adapter.getItem(5))
                report.listView.performItemClick(null, 1, 1L)
            }
            answer()
            // With no account signed in, the tap starts PhoenixActivity instead of sending
            // anything.
            val phoenix = shadowOf(app).nextStartedActivity
            assertEquals(PhoenixActivity::class.java.name, phoenix.component!!.className)
            // The sign-in flow runs on the intent PhoenixActivity starts next, so PhoenixActivity
            // must be set up before the flow reads it.
            Robolectric.buildActivity(PhoenixActivity::class.java, phoenix).setup()
            SignInFlow.signIn("alice", "wonder1", shadowOf(app).nextStartedActivity)
            answer()
            // After sign-in, the same tap sends the rating, and the confirmation dialog appears
            // under its own tag.
            assertNotNull(dialog(activity, "fragment_dialog_issue_reported"))
            // The report is read back through a new view model, so the check covers what the
            // server kept. getOrThrow fails the test if the fetch failed.
            val kept = runBlocking { RouteReportViewModel().fetchRouteReport(1001, 0) }.getOrThrow().second!!
            // Only one rating was sent, so exactly one count appears, in the second of three
            // buckets.
            assertEquals(listOf(0, 1, 0), kept.ratingHistograms!!.map { it.count })
        }
    }

    @Test
    fun backWithAPendingPromotionOpensItWithItsTitle() {
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            controller.get().onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            val promotion = shadowOf(app).nextStartedActivity
            assertEquals(PromoteActivity::class.java.name, promotion.component!!.className)
            assertEquals("Grow a tree as you ride", promotion.getStringExtra("bundle_key_title"))
            assertEquals("abubus://loyaltyPlant", promotion.getStringExtra("bundle_key_action"))
        }
    }

    @Test
    fun theRouteMapShowsTheDirectionsStopsAndLine() {
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            awaitStops(controller.get())
            shadowOf(controller.get()).clickMenuItem(R.id.menu_route_map)
            val mapIntent = shadowOf(app).nextStartedActivity
            // RecordingMap keeps every marker and polyline added to its map, so the test can read
            // what the screen drew.
            val map = RecordingMap()
            Robolectric.buildActivity(RouteMapActivity::class.java, mapIntent).setup().use { mapController ->
                mapController.get().onMapReady(map.map)
                shadowOf(Looper.getMainLooper()).idle()
                // There is one marker per stop, titled and ordered as on the first page, and one
                // line that passes through all six stops.
                assertEquals(listOf("板橋車站", "捷運西門站", "臺北車站", "捷運忠孝復興站", "市政府", "撫遠街"), map.markers.map { it.title })
                assertEquals(6, map.polylines.single().points.size)
            }
        }
    }

    @Test
    fun theFavouriteTakesTheStopNearestTheUserWhenNoneIsPicked() {
        // The device position is set before launch. With no stop picked, the favourite takes the
        // stop nearest this point, which the test expects to be 100104.
        TransitServerRule.deviceAt(25.0416, 121.5438)
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            awaitStops(controller.get())
            shadowOf(controller.get()).clickMenuItem(R.id.menu_route_favorite)
        }
        // The database is read after the screen has closed, and single() fails unless exactly one
        // group was saved.
        val saved = BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.getStopGroups(it, "").stopGroups.single().stops }
        assertEquals(listOf(100104), saved?.map { it.stopId })
    }

    @Test
    fun theTimetableLinkOpensTheRoutesPageByItsId() {
        val intent = Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)
        Robolectric.buildActivity(RouteActivityV2::class.java, intent).setup().use { controller ->
            awaitStops(controller.get())
            shadowOf(controller.get()).clickMenuItem(R.id.menu_route_info)
            // The timetable page is keyed by the route id 10307, not by the route key 1001 that
            // opened the screen.
            assertEquals("https://bus.example/route/10307", shadowOf(app).nextStartedActivity.getStringExtra("bundle_key_url"))
        }
    }

    /** The dialog of the fragment with this tag once it shows; null when none does within two seconds. */
    private fun dialog(activity: RouteActivityV2, tag: String): Dialog? {
        // 40 tries with a 50 ms sleep give about two seconds. Each try first idles the main looper
        // so that posted fragment work can attach and show the dialog.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            // as? gives null both when no fragment has this tag and when the fragment is not a
            // DialogFragment, and either case keeps the loop waiting.
            val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog
            if (dialog != null && dialog.isShowing) return dialog
            Thread.sleep(50)
        }
        return null
    }

    companion object {
        /** The stop list of the page on show. */
        fun shownList(activity: RouteActivityV2): StopRecyclerView =
            activity.supportFragmentManager.fragments.filterIsInstance<RouteFragment>().first { it.isResumed }.view as StopRecyclerView

        /** The stops of the page on show once their estimates have come. */
        fun awaitStops(activity: RouteActivityV2): List<StopItem> {
            // 100 tries of 50 ms give up to five seconds. Failing with AssertionError reports the
            // timeout as a test failure.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                val stops = shownList(activity).getStopAdapter()?.stops.orEmpty()
                // The check on isNotEmpty is needed because all is true on an empty list, and
                // without it a list not yet loaded would pass.
                if (stops.isNotEmpty() && stops.all { it.data.estimate != null }) return stops
                Thread.sleep(50)
            }
            throw AssertionError("no estimates")
        }
    }
}
