/*
 * Launches the trip screen against the transit server rule and checks that the lines grouped by
 * region open the right screens. A line in the first region starts the route screen with its route
 * key. After switching to the second region, a line's ticket button opens the in-app browser.
 */
package com.quatador.mobile.client.android.abu.bus.trip

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.TransitServerRule
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripActivityTest {

    @get:Rule
    val server = TransitServerRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun linesByRegionOpenTheirRouteAndPages() {
        ActivityScenario.launch<TripActivity>(TripActivity.createIntent(app)).use {
            // The "North" region label appearing means the line list has loaded. The wait here is
            // five seconds.
            compose.waitUntil(5000) { compose.onAllNodesWithText("North").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("R5 Jiantan - Yangmingshan").performClick()
            val route = shadowOf(app).nextStartedActivity
            assertEquals(RouteActivityV2::class.java.name, route.component?.className)
            // 1002 is the route key the server's data gives this line.
            assertEquals(1002, route.getIntExtra("routeKey", 0))

            // the second region's line, and its ticket page (the first lines have none)
            compose.onNodeWithText("Intercity").performClick()
            compose.onNodeWithText("1610 Taipei - Kaohsiung").assertExists()
            // onNodeWithText needs exactly one "Tickets" node. That holds only because the first
            // region's lines have no ticket page.
            compose.onNodeWithText("Tickets").performClick()
            val page = shadowOf(app).nextStartedActivity
            assertEquals(BrowserActivity::class.java.name, page.component?.className)
        }
    }
}
