/*
 * Saves a stop as a favourite from the route screen, then follows it through the favourites
 * screen: it is listed with an estimate, its group is renamed and the stop is removed. Setup
 * starts a local transit server, points the base-URL properties at it and stores route 1001;
 * teardown clears the properties and stops the server. Loads happen off the main thread, so await
 * idles the main looper and sleeps between checks. awaitRow waits until a page's first row shows a
 * real estimate. The last check reads the database to confirm that the group is empty.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2Test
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import page.EstimationPageView
import route.RouteSource
import transit.server.BusAppServer
import transit.server.TransitServer

@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {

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
    fun aStopSavedOnTheRouteScreenIsListedWithItsEstimateRenamedAndRemoved() {
        // the route screen's favourite saves the route with the stop picked on it (its actions closed)
        Robolectric.buildActivity(RouteActivityV2::class.java, Intent(app, RouteActivityV2::class.java).putExtra("routeKey", 1001)).setup().use {
            // Waits for the route's stops, then taps the third row to pick that stop. The dialog
            // the tap opens is closed before the favourite menu item is pressed.
            RouteActivityV2Test.awaitStops(it.get())
            RouteActivityV2Test.shownList(it.get()).getChildAt(2).performClick()
            ShadowDialog.getLatestDialog().dismiss()
            shadowOf(it.get()).clickMenuItem(R.id.menu_route_favorite)
        }

        Robolectric.buildActivity(FavoritesActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val pager = activity.findViewById<ViewPager>(R.id.viewpager)
            // The row shows up here once its estimate is no longer the no-bus text.
            val row = awaitRow(activity)
            assertEquals("臺北車站", row.findViewById<TextView>(R.id.favorite_stop).text)
            assertTrue(row.findViewById<TextView>(R.id.favorite_estimate).text.matches(Regex("Arriving|\\d+ min")))
            // The default group's page title.
            assertEquals("My favorites", pager.adapter!!.getPageTitle(0))

            // rename the group
            activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_rename))
            // The menu item posts its dialog, and idling lets the dialog appear.
            idle()
            val rename = ShadowDialog.getLatestDialog() as AlertDialog
            rename.findViewById<EditText>(R.id.group_name_input)!!.setText("Home")
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Renaming reloads the pager. Waiting for the row again keeps the next step from
            // acting on a half-built page.
            await { pager.adapter!!.getPageTitle(0) == "Home" }
            awaitRow(activity)

            // remove the stop from the group's edit page
            activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_edit))
            idle()
            // On the edit page this button asks to remove the row, and the confirm dialog's
            // positive button then removes it.
            activity.findViewById<Button>(R.id.edit_row_button).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // Done when the first estimation page has no stop row left.
            await {
                val page = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<EstimationPageView>().firstOrNull()
                page != null && page.findViewById<TextView>(R.id.favorite_stop) == null
            }
        }
        // After the screen closes, the database holds a single group with no stops.
        assertEquals(emptyList<Any>(), BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.getStopGroups(it, "").stopGroups.single().stops })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the screen's loads, off the main thread, until [done]. */
    private fun await(done: () -> Boolean) {
        // 100 rounds of 50 ms, about five seconds, before the test fails.
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("not done")
    }

    /** The first stop row of the page on show once its estimate has come. */
    private fun awaitRow(activity: FavoritesActivity): android.view.View {
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        var row: TextView? = null
        await {
            // The pager's children are scanned for the first estimation page, because the pager
            // may hold other views.
            val page = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<EstimationPageView>().firstOrNull()
            row = page?.findViewById(R.id.favorite_estimate)
            row != null && row!!.text != app.getString(R.string.favorites_no_bus)
        }
        // The estimate's parent is the whole row, which holds both the stop name and the estimate.
        return row!!.parent as android.view.View
    }
}
