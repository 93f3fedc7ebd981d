/*
 * Robolectric tests of the nearby screen. Each test puts the device at a point through
 * AroundServer, launches NearbyActivity and waits for the server's answers to render before
 * checking the Compose tree. The compose rule is empty, so ActivityScenario launches the activity
 * and the rule only finds its content once it is composed. Clicks that leave the screen are
 * checked through the next intent recorded by the application shadow, so the target screens are
 * never opened.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import com.quatador.mobile.client.android.abu.bus.stopmap.StopMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = AroundServer()

    /**
     * True as soon as any node carries exactly this text. It never fails, so it serves as an await
     * condition that keeps polling until the text shows.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Whether the list holds a place of that name, scrolling to it. */
    private fun listed(name: String) = runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(name)) }.isSuccess

    /**
     * Each call launches a new activity, and callers close it with use so the next launch starts
     * fresh.
     */
    private fun open() = ActivityScenario.launch<NearbyActivity>(Intent(server.app, NearbyActivity::class.java))

    @Test
    fun theStopsHereWithTheirNextBusesOpenTheirBusesAndTheMap() {
        // The passby intent built below must carry these same coordinates as lon and lat.
        server.at(25.0466, 121.517)
        open().use {
            server.await { shown("臺北車站") }
            // each route's stop at the place with its next bus
            compose.onNodeWithText("307 往撫遠街").assertExists()
            compose.onNodeWithText("南軟通勤專車 往臺北車站").assertExists()
            // The substring match on " min" counts every minute estimate, and "Arriving" rows are
            // added on top. Together they must make 8, one per stop the place holds.
            val estimates = compose.onAllNodesWithText(" min", true).fetchSemanticsNodes() + compose.onAllNodesWithText("Arriving").fetchSemanticsNodes()
            assertEquals(8, estimates.size)
            // listed scrolls the list to the row, so rows below the visible part count too. A row
            // that is absent makes the scroll throw, and that turns into false.
            assertTrue(listed("臺北轉運站"))

            assertTrue(listed("臺北車站"))
            compose.onNodeWithText("臺北車站").performClick()
            // nextStartedActivity removes the intent it returns, so each check reads the intent of
            // its own click.
            val passby = shadowOf(server.app).nextStartedActivity
            assertEquals(PassbyActivity::class.java.name, passby.component!!.className)
            assertEquals("臺北車站", passby.getStringExtra("name"))
            // Coordinates are compared within 1e-3, and 0.0 is the default when an extra is
            // absent.
            assertEquals(121.517, passby.getDoubleExtra("lon", 0.0), 1e-3)
            assertEquals(25.0466, passby.getDoubleExtra("lat", 0.0), 1e-3)

            // the top bar's map icon, the one control without a text
            compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).onFirst().performClick()
            assertEquals(StopMapActivity::class.java.name, shadowOf(server.app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aPlaceWithoutStopsSaysSoAndTheDistanceFilterNarrowsTheList() {
        server.at(24.0, 121.0)
        // The first activity is closed before the device moves, so the second launch reads the new
        // point.
        open().use { server.await { shown("No bus stops near here.") } }
        server.at(25.0466, 121.517)
        open().use {
            // Waiting for a route row rather than the place name means the stops have loaded
            // before the filter is touched.
            server.await { shown("307 往撫遠街") }
            // the transfer station is about 270 m away: out within 200 m
            compose.onNodeWithText("Within 500 m ▾").performClick()
            compose.onNodeWithText("Within 200 m").performClick()
            // The narrowed list arrives asynchronously, so the test waits until scrolling can no
            // longer find the transfer station.
            server.await { !listed("臺北轉運站") }
            assertTrue(listed("臺北車站"))
        }
    }
}
