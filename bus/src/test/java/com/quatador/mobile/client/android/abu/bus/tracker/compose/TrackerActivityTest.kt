/*
 * Works the tracked-bus screen through its Compose UI against the API server rule. It adds one bus
 * that is running now and one plate that is not, checks how each is described, then opens the
 * running one on the map and checks the intent that starts. The running bus's plate is computed
 * from the same bus data the server serves, for the current second, so it matches a bus the server
 * reports at that moment.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.ApiServerRule
import com.quatador.mobile.client.android.abu.bus.bus.BusTrackActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transit.server.BusData

@RunWith(RobolectricTestRunner::class)
class TrackerActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val server = ApiServerRule()

    /**
     * Polls the semantics tree for up to ten seconds, because saves and bus lookups answer
     * asynchronously.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Through the top bar's edit button (the first of its two icons): the editor, filled in and saved. */
    private fun add(busId: String, alias: String) {
        // Top-bar icons carry no text, so the clickable nodes without Text are the icons. Index 0
        // depends on their order in the tree, and reordering the icons would click the other one.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("Bus number")).performTextInput(busId)
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput(alias)
        compose.onNodeWithText("Save").performClick()
        // Waiting for the "alias (busId)" row makes sure the save went through before the next add
        // opens the editor again.
        awaitText("$alias ($busId)")
    }

    @Test
    fun twoBusesAreAddedWithWhereTheyAreAndOneOpensOnTheMap() {
        val route = BusData.load().route(1001)
        // Takes the last bus listed on route 1001's first path at the current epoch second, so the
        // plate belongs to a bus the server has running.
        val plate = BusData.buses(route, route.paths[0], System.currentTimeMillis() / 1000).last().plate()
        ActivityScenario.launch<TrackerActivity>(Intent(app, TrackerActivity::class.java)).use { scenario ->
            awaitText("No tracked buses yet: add one with the edit button.")
            add(plate, "Mine")
            add("0000-0000", "Old")
            // This is a substring match because the running tracker's text starts with its route
            // name and goes on with where the bus is, which changes with time.
            compose.onNode(hasText("307 ", substring = true)).assertExists()
            // The plate that no bus carries gets the not-running text.
            compose.onNodeWithText("Not running now").assertExists()

            compose.onNodeWithText("Mine ($plate)").performClick()
            compose.onNodeWithText("Show on map").performClick()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(BusTrackActivity::class.java.name, started.component?.className)
                assertEquals(plate, started.getStringExtra("busId"))
                assertEquals("Mine", started.getStringExtra("alias"))
            }
        }
    }
}
