/*
 * Launches the notice list against the API server rule and checks that tapping a notice hands its
 * page to a browser as a view intent. The compose rule is empty because ActivityScenario, not the
 * rule, starts the activity.
 */
package com.quatador.mobile.client.android.abu.bus.settings.updatenotification

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCenterActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun theNoticesAreListedAndEachOpensItsPageInTheBrowser() {
        ActivityScenario.launch<NotificationCenterActivity>(Intent(app, NotificationCenterActivity::class.java)).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tracked buses on the map")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Bus data for Taipei updated").assertExists()
            compose.onNodeWithText("Tracked buses on the map").performClick()
            scenario.onActivity {
                // Under Robolectric nothing really starts, so the shadow's next started intent is
                // what the tap asked for.
                val started = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("https://news.bus.example/notices/2", started.dataString)
            }
        }
    }
}
