/*
 * Opens the stop's arrival screen for a seeded stop on route 1001 and plays both sides of the
 * speech engine by hand. The engine-check result and the init callback are fed through
 * Robolectric's TextToSpeech shadow. The test then checks the route on screen and the single
 * sentence spoken. Finally it checks that a speech option picked from the top bar is found in
 * settings after the screen has closed.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.quatador.mobile.client.android.abu.bus.nearby.AroundServer
import database.BusDatabaseHelper
import model.BusStopInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import route.RouteSource
import settings.VolumeController

@RunWith(RobolectricTestRunner::class)
class StopTimeCheckActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = AroundServer()

    @Test
    fun theStopsNextBusIsShownAndSpokenAndTheSpeechOptionIsKept() {
        BusDatabaseHelper.openDatabase(server.app).use { BusDatabaseHelper.insertRoutes(it, listOf(RouteSource.fetchRoute(1001))) }
        val stop = BusStopInfo(1001, 100103, "臺北車站", 25.0466, 121.517, null, 0)
        // Remembered so that the wait below can tell the screen's own engine from one left by an
        // earlier test.
        val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ActivityScenario.launch<StopTimeCheckActivity>(StopTimeCheckActivity(server.app, stop)).use { scenario ->
            // the speech engine's check passes, as the engine app answers
            scenario.onActivity {
                val check = shadowOf(it).nextStartedActivityForResult
                assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.action)
                // The screen asks for the engine check with a result request. Answering
                // CHECK_VOICE_DATA_PASS is what lets it go on to create its TextToSpeech.
                shadowOf(it).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null)
            }
            // and the speech service connects
            server.await { ShadowTextToSpeech.getLastTextToSpeechInstance().let { it != null && it != before } }
            // the stop's next bus is in before the engine is ready, so the first speech says it
            compose.waitUntil(10_000) { compose.onAllNodesWithText("307").fetchSemanticsNodes().isNotEmpty() }
            val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // Init is raised only once the route is on screen, so the first sentence already holds
            // the stop's time.
            speech.onInitListener.onInit(TextToSpeech.SUCCESS)
            server.await { speech.spokenTextList.isNotEmpty() }
            compose.onNodeWithText("307").assertExists()
            val spoken = speech.spokenTextList
            // The regex takes both phrasings because the minute count, or arrival, depends on the
            // clock when the test runs.
            assertTrue(spoken.single().matches(Regex("Route 307 reaches 臺北車站 in \\d+ min\\.|Route 307 is arriving at 臺北車站\\.")))

            // every 15 seconds instead, from the top bar's options, kept for the next time
            compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
            compose.onNodeWithText("Speak every 15 seconds").performClick()
            compose.onNodeWithText("Save").performClick()
        }
        // Read after the scenario has closed, so this checks what was stored and not what the open
        // screen held.
        assertEquals(StopTimeCheckActivity.SpeechMode.WHEN_15_SECONDS, VolumeController(server.app).speechMode)
    }
}
