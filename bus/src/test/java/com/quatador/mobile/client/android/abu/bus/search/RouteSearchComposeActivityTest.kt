/*
 * Exercises the compose route search on a phone-sized screen. The tests cover typing on the keypad
 * and on the system keyboard, starring, opening, city filtering and back navigation, as well as
 * history, the keypad's text edits, the view model's search modes and favourite order, and the
 * older search's keyboard state. Four routes, three in TPE and one in NWT, are saved before each
 * test, and the hidden cities are reset after each one, because the filter outlives the screen.
 */
package com.quatador.mobile.client.android.abu.bus.search

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.model.Key
import components.applyKey
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import data.RouteItem
import database.BusDatabaseHelper
import favoritedata.FavoriteRoute
import model.BusRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay

/** On a phone's screen, where the keypad leaves room for the results above it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class RouteSearchComposeActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun routes() {
        BusDatabaseHelper.openDatabase(app).use {
            BusDatabaseHelper.insertRoutes(it, listOf(
                BusRoute(10307, 1001, "307", "板橋－撫遠街", city = "TPE"),
                BusRoute(10800, 1003, "忠孝幹線", "南港－西門", city = "TPE"),
                BusRoute(10212, 1004, "212夜", "臺北車站－南港", city = "TPE"),
                BusRoute(20115, 2001, "藍15", "捷運西門站－板橋車站", city = "NWT")
            ))
        }
    }

    @After
    fun showAllCities() = BusDatabaseHelper.setHiddenCities("")

    /**
     * This is true when any node shows the text, which allows the text to appear in more than one
     * place.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The keypad is made of classic Button views, so keys are found by a depth-first walk of the
     * view tree. The walk returns the first button whose text matches, or null.
     */
    private fun View.key(text: String): Button? = when {
        this is Button && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).key(text) }
        else -> null
    }

    @Test
    fun findsRoutesByKeypadAndByNameStarsOneOpensOneAndFiltersCities() {
        ActivityScenario.launch<RouteSearchComposeActivity>(RouteSearchComposeActivity.createIntent(app)).use { scenario ->
            compose.onNodeWithText("No favourite routes yet").assertExists()
            // Pressing 3, 0 and 7 on the keypad finds route 307, shown by its description.
            scenario.onActivity { activity -> listOf("3", "0", "7").forEach { activity.window.decorView.key(it)!!.performClick() } }
            compose.waitForIdle()
            assertTrue(shows("板橋－撫遠街"))
            // The star on the found row saves the route as a favourite in the database.
            compose.onNodeWithText("☆").performClick()
            assertTrue(BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.isFavoriteRoute(it, 1001) })

            // by name on the system keyboard; the route opens and goes into the history
            compose.onNodeWithText("Keyboard").performClick()
            compose.onNode(hasTestTag("route_search_search_bar")).performTextReplacement("忠孝")
            // Tapping a result starts the route screen with the route's key, which is 1003 here.
            compose.onNodeWithText("忠孝幹線").performClick()
            val route = shadowOf(app).nextStartedActivity
            assertEquals(RouteActivityV2::class.java.name, route.component!!.className)
            assertEquals(1003, route.getIntExtra("routeKey", -1))

            // New Taipei left out: its route is no longer found
            compose.onAllNodesWithText("Cities")[0].performClick()
            compose.onNodeWithText("New Taipei").performClick()
            compose.onNodeWithText("OK").performClick()
            // "15" matches only 藍15, whose city is NWT, so hiding New Taipei leaves no results.
            compose.onNode(hasTestTag("route_search_search_bar")).performTextReplacement("15")
            assertTrue(shows("No route found"))

            // back: the keypad again, then the favourites
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertTrue(shows("Keyboard"))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertTrue(shows("Favourite routes") && shows("307"))
        }
    }

    @Test
    fun favouritesSavedOnOtherScreensShowInTheirOrderOnComingBack() {
        ActivityScenario.launch<RouteSearchComposeActivity>(RouteSearchComposeActivity.createIntent(app)).use { scenario ->
            compose.onNodeWithText("No favourite routes yet").assertExists()
            // the route screen stars two routes and the sort saves their order while the search is behind them
            scenario.moveToState(Lifecycle.State.CREATED)
            BusDatabaseHelper.openDatabase(app).use { db ->
                listOf(1001, 1004).forEach { BusDatabaseHelper.setFavoriteRoute(db, it, true) }
                BusDatabaseHelper.setFavoriteRouteOrder(db, listOf(1004, 1001))
            }
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            assertTrue(shows("212夜") && shows("307"))
            // The view model's favourites follow the saved order, 1004 before 1001, and not the
            // order in which the routes were starred.
            scenario.onActivity { assertEquals(listOf(1004, 1001), it.viewModel.routesState.value.favorites.map { route -> route.route.routeKey }) }
        }
    }

    @Test
    fun historyTakesTheLatestFirstAndCleans() {
        ActivityScenario.launch<RouteSearchComposeActivity>(RouteSearchComposeActivity.createIntent(app)).use { scenario ->
            scenario.onActivity { activity ->
                val vm = activity.viewModel
                // Route 1001 is clicked twice, with 1003 between the two clicks.
                val routes = BusDatabaseHelper.openDatabase(app).use { db -> listOf(1001, 1003, 1001).map { FavoriteRoute(BusDatabaseHelper.getRoute(db, it)!!, false) } }
                routes.forEach { activity.onResultScreenRouteClicked(it, false) }
                // The history keeps one entry per route, latest first, so the repeated 1001 moves
                // ahead of 1003.
                assertEquals(listOf("307", "忠孝幹線"), vm.history().value.map { it.route.routeName })
                // A long click with true removes the route, leaving only 1003, and cleaning the
                // history empties it.
                activity.onResultScreenRouteLongClicked(routes[0], true)
                assertEquals(listOf("忠孝幹線"), vm.history().value.map { it.route.routeName })
                activity.onResultScreenCleanHistoryClicked()
                assertEquals(emptyList<FavoriteRoute>(), vm.history().value)
            }
        }
    }

    @Test
    fun keypadKeysEditTheTextAtTheCursor() {
        // The selection 1 to 2 covers the "0" in "307". Append replaces the selection, giving
        // "317" with the cursor after the "1". Delete removes the selection, giving "37".
        val text = TextFieldValue("307", TextRange(1, 2))
        assertEquals(TextFieldValue("317", TextRange(2)), applyKey(text, Key(data = "1", input = Key.Input.Append)))
        assertEquals(TextFieldValue("37", TextRange(1)), applyKey(text, Key(input = Key.Input.Delete)))
        // With a collapsed cursor at 1, Delete removes the character before it. At 0 there is
        // nothing to delete, so applyKey returns null.
        assertEquals(TextFieldValue("07", TextRange(0)), applyKey(TextFieldValue("307", TextRange(1)), Key(input = Key.Input.Delete)))
        assertNull(applyKey(TextFieldValue("307", TextRange(0)), Key(input = Key.Input.Delete)))
        // Replace puts the key's data in place of the whole text, with the cursor at its end.
        assertEquals(TextFieldValue("紅", TextRange(1)), applyKey(text, Key(data = "紅", input = Key.Input.Replace)))
    }

    @Test
    fun searchesByPrefixSuffixAndCategoryAndMovesAFavourite() {
        val vm = SearchViewModel(app, true)
        fun found() = vm.routesState.value.results.map { it.route.routeName }
        // A prefix of "2" matches only 212夜, and a suffix of "5" matches only 藍15.
        vm.searchPrefix("2")
        assertEquals(listOf("212夜"), found())
        vm.searchSuffix("5")
        assertEquals(listOf("藍15"), found())
        // The category "南港" matches the two routes whose descriptions contain it, in the order
        // 212夜 then 忠孝幹線.
        vm.searchCategory("南港")
        assertEquals(listOf("212夜", "忠孝幹線"), found())
        // Switching to the Keyword filter leaves no results for the category search.
        vm.selectFilter(filter.RouteFilter.Option.Keyword)
        assertEquals(emptyList<String>(), found())

        // The pause between selections makes each one at a later moment than the one before, so
        // the three favourites start in the order 1001, 1003, 1004.
        listOf(1001, 1003, 1004).forEach { vm.setSelected(RouteItem(it, 0, "", false), true); Thread.sleep(2) }
        // Moving 1004 to index 0 shifts the other two down, giving 1004, 1001, 1003.
        vm.updateFavoriteIndex(1004, 0)
        assertEquals(listOf(1004, 1001, 1003), vm.routesState.value.favorites.map { it.route.routeKey })
    }

    /** The older route search: with the system keyboard chosen, the keyboard coming up keeps it chosen and shown. */
    @Test
    fun theSystemKeyboardComingUpStaysShownOnTheOlderSearch() {
        val search = Robolectric.buildActivity(RouteSearchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The extra action next to the search bar switches to the system keyboard, and the state
        // reports it as shown.
        search.findViewById<View>(R.id.search_bar_extra_action).performClick()
        assertEquals(SearchState.Keyboard(true), search.getSearchStateLiveData().value)
        // the system keyboard comes up over the lower half of the screen
        val display = ShadowDisplay.getDefaultDisplay()
        // Halving the display height and sending a global layout makes the screen look as if a
        // keyboard has come up. The state must not change when this happens.
        shadowOf(display).setHeight(display.height / 2)
        search.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(SearchState.Keyboard(true), search.getSearchStateLiveData().value)
    }
}
