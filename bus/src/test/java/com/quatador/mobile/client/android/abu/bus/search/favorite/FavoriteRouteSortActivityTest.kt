/*
 * Checks that dragging favourite routes into a new order and saving it changes the order stored in
 * the database, and that a favourite added later goes last. Three favourites are stored before
 * launch, and the sort screen is opened on the favourite group.
 */
package com.quatador.mobile.client.android.abu.bus.search.favorite

import android.app.Application
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.FavoriteRouteSortActivity
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.RouteSortAdapter
import database.BusDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class FavoriteRouteSortActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Favourite route keys are read back in stored order, each read on its own connection.
     */
    private fun favoriteKeys(): List<Int> =
        BusDatabaseHelper.openDatabase(app).use { db -> BusDatabaseHelper.getFavoriteRoutes(db).map { it.routeKey } }

    @Test
    fun savesTheDraggedOrderOfTheFavouriteRoutes() {
        BusDatabaseHelper.openDatabase(app).use { db ->
            listOf(307, 604, 12).forEach { BusDatabaseHelper.setFavoriteRoute(db, it, true); Thread.sleep(2) }
        }
        val intent = Intent(app, FavoriteRouteSortActivity::class.java)
            .putExtras(FavoriteRouteSortActivity.createArguments(BusDatabaseHelper.FAVORITE_GROUP_ID))
        ActivityScenario.launch<FavoriteRouteSortActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val adapter = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as RouteSortAdapter
                assertEquals(listOf("307", "604", "12"), adapter.items.map { it.title })
                // Moving item 2 to index 0 gives 12, 307, 604, and the save menu writes this
                // order.
                adapter.move(2, 0)
                activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_save))
            }
            // The main looper is idled before the scenario closes, so that anything the save
            // posted has run before the database is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(12, 307, 604), favoriteKeys())
        // a favourite added afterwards comes last
        BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.setFavoriteRoute(it, 5, true) }
        assertEquals(listOf(12, 307, 604, 5), favoriteKeys())
    }
}
