/*
 * Exercises the favourites home-screen widget against a local transit server. Setup starts the
 * server, points both base-URL system properties at it, stores route 1001 and marks its 市政府 stop
 * as a favourite in a group named Work. Teardown clears the properties before it stops the server.
 * The test presses the widget's refresh and polls the repository until a result arrives. It then
 * reads the row through the widget service's view factory and sends the broadcast a row tap would
 * send, to check that it opens the favourites screen at the right page.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoriteWidgetProvider
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoriteWidgetService
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoritesRepository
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
import transit.server.BusAppServer
import transit.server.TransitServer
import widgetdata.FavoritesResult

@RunWith(RobolectricTestRunner::class)
class FavoriteWidgetTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server: TransitServer = BusAppServer.create()

    @Before
    fun startServer() {
        val base = server.start()
        // The two properties send update traffic and API traffic to the local server under
        // separate paths.
        System.setProperty("bus.update.base", "$base/update.bus.example")
        System.setProperty("bus.api.base", "$base/api.bus.example")
        BusDatabaseHelper.openDatabase(app).use { db ->
            BusDatabaseHelper.insertRoutes(db, listOf(RouteSource.fetchRoute(1001)))
            val stop = BusDatabaseHelper.getStops(db, 1001).first { it.stopName == "市政府" }
            // findOrAddStopGroup gives the Work group's id, creating the group if it does not
            // exist.
            BusDatabaseHelper.setFavoriteStop(db, BusDatabaseHelper.findOrAddStopGroup(db, "Work"), stop, true)
        }
    }

    @After
    fun stopServer() {
        System.clearProperty("bus.update.base")
        System.clearProperty("bus.api.base")
        server.stop()
    }

    @Test
    fun theWidgetListsTheFavouriteStopsWithTheirEstimatesAfterARefreshAndARowOpensItsPage() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Robolectric creates the widget with this layout, and the returned id is used to find its
        // views.
        val id = widgets.createWidget(FavoriteWidgetProvider::class.java, R.layout.widget_favorites)
        // the refresh button as the launcher shows it (Robolectric applies full updates only)
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_refresh).performClick()
        // Up to 100 rounds. The test sleeps 50 ms only while the repository holds no result.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (FavoritesRepository.current() is FavoritesResult.Result) return@repeat
            Thread.sleep(50)
        }
        // One last pass lets any work posted after the result run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(FavoritesRepository.current() is FavoritesResult.Result)

        val factory = Robolectric.setupService(FavoriteWidgetService::class.java).onGetViewFactory(Intent())
        // onDataSetChanged loads the rows, and count and getViewAt read what it loaded.
        factory.onDataSetChanged()
        assertEquals(1, factory.count)
        // apply inflates the row's RemoteViews into real views under a throwaway parent.
        val row = factory.getViewAt(0).apply(app, FrameLayout(app))
        assertEquals("市政府", row.findViewById<TextView>(R.id.favorite_stop).text)
        // The estimate is either Arriving or a whole number of minutes, depending on the server's
        // data at that moment.
        assertTrue(row.findViewById<TextView>(R.id.favorite_estimate).text.matches(Regex("Arriving|\\d+ min")))

        // a tap on the row: the list's click template with the row's fill-in
        app.sendBroadcast(Intent(app, FavoriteWidgetProvider::class.java).setAction("action.click")
            .putExtra("bundle.extra", bundleOf("extra.page_index" to 0, "extra.group.empty" to false)))
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(FavoritesActivity::class.java.name, opened.component?.className)
        // The default of -1 makes a missing extra fail the check.
        assertEquals(0, opened.getIntExtra("extra.page_index", -1))
    }
}
