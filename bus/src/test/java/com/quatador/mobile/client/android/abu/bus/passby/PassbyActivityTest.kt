/*
 * Drives PassbyActivity for one place under the server rule. It waits for the stop count and the
 * rows, sorts them by next bus, and adds every route to favourites through a confirmation dialog.
 * The favourites are then read back from the database, and finally one row's route is opened. Rows
 * and icons are found by semantics rather than by tags: a clickable node with three texts is a
 * row, and a clickable node with no text is a top-bar icon, picked by its index.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.quatador.mobile.client.android.abu.bus.nearby.AroundServer
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import database.BusDatabaseHelper
import model.BusStopInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PassbyActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = AroundServer()

    /** The rows on screen, top to bottom: route, direction, next bus. */
    private fun routes() = compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].map { text -> text.text } }.filter { it.size == 3 }

    /** The top bar's icons, which have no text: add all, sort. */
    private fun icon(index: Int) =
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[index].performClick()

    @Test
    fun aPlacesStopsWithTheirBusesSortAddToFavouritesAndOpenTheirActions() {
        // These are the same name, lon and lat extras the nearby screen's click is checked to
        // send.
        val intent = Intent(server.app, PassbyActivity::class.java).putExtra("name", "臺北車站").putExtra("lon", 121.517).putExtra("lat", 25.0466)
        ActivityScenario.launch<PassbyActivity>(intent).use {
            // The wait holds until both the stop count and at least one row are shown.
            server.await { compose.onAllNodesWithText("8 stops").fetchSemanticsNodes().isNotEmpty() && routes().isNotEmpty() }
            assertEquals(listOf("307", "往撫遠街"), routes().first().take(2))
            // sorted, the soonest bus first
            icon(1)
            // await with a condition that is always true idles the main looper once, letting the
            // sorted list recompose before the rows are read.
            server.await { true }
            // "Arriving" counts as 0, and other estimates parse the number before the first space,
            // so "3 min" gives 3. Any other form makes toInt throw.
            val minutes = routes().map { row -> row[2].let { if (it == "Arriving") 0 else it.substringBefore(" ").toInt() } }
            // The list equals its sorted copy only when it is already in ascending order.
            assertEquals(minutes.sorted(), minutes)

            icon(0)
            // Adding all asks for confirmation first, so the positive button is pressed only once
            // the dialog exists.
            server.await { ShadowDialog.getLatestDialog() is AlertDialog }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            server.await { true }
            // The database is opened afresh and closed by use. The keys are sorted because the
            // stored order is not part of the check.
            val favorites = BusDatabaseHelper.openDatabase(server.app).use { db -> BusDatabaseHelper.getFavoriteRoutes(db).map { it.routeKey } }
            assertEquals(listOf(1001, 1003, 1004, 2002), favorites.sorted())

            // The first node containing 往 is a row's direction text. Clicking it opens that row's
            // actions, and "Open the route" is picked from them.
            compose.onAllNodesWithText("往", true)[0].performClick()
            compose.onNodeWithText("Open the route").performClick()
            val route = shadowOf(server.app).nextStartedActivity
            assertEquals(RouteActivityV2::class.java.name, route.component!!.className)
            assertEquals("臺北車站", route.getParcelableExtra<BusStopInfo>("stop")!!.stopName)
        }
    }
}
