/*
 * Tests the train schedule screens under TransitServerRule: a search between two stations, the
 * results with each train's status, and the timetable of the stations near a position. A search or
 * a start call only records the activity it starts, so each test takes the next started intent and
 * launches it itself through ActivityScenario. Two tests change the default time zone so the local
 * clock reads noon. restoreZone then puts back the zone saved when the instance was built, so
 * later tests see the usual one.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.TransitServerRule
import com.quatador.mobile.client.android.abu.bus.TransitServerRule.Companion.deviceAt
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.semantics.SemanticsProperties
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TrainScheduleTest {

    @get:Rule
    val server = TransitServerRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The zone is saved at construction, before any test changes the default.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Waits up to 10 s for any node containing the text, and fails by timeout otherwise.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Checks that the row [row] opens the stops of train [trainId]. */
    private fun trainFromRow(row: String, trainId: String) {
        compose.onNodeWithText(row, substring = true).performClick()
        // The click only records this intent, so it is checked here and then launched by hand.
        val info = shadowOf(app).nextStartedActivity
        assertEquals(TrainInfoActivity::class.java.name, info.component?.className)
        assertEquals(trainId, info.getStringExtra("trainId"))
        ActivityScenario.launch<TrainInfoActivity>(info).use {
            // Shulin shows up only once the train's stop list has loaded.
            waitForText("Shulin")
            compose.onNodeWithText("Local $trainId").assertExists()
        }
    }

    @Test
    fun aSearchBetweenTwoStationsListsTrainsWithTheirStatus() {
        // the origin is the station nearest the device
        deviceAt(25.053, 121.607)
        ActivityScenario.launch<TrainScheduleHomeActivity>(Intent(app, TrainScheduleHomeActivity::class.java)).use {
            waitForText("Nangang")
            // the same station twice is no search
            compose.onNodeWithText("To").performClick()
            // Index 0 is the Nangang already shown as the origin, so index 1 picks it as the
            // destination.
            compose.onAllNodesWithText("Nangang")[1].performClick()
            compose.onNodeWithText("Search trains").performClick()
            // No started activity means the search was refused.
            assertNull(shadowOf(app).nextStartedActivity)

            compose.onNodeWithText("To").performClick()
            compose.onNodeWithText("Banqiao").performClick()
            compose.onNodeWithText("Date and time").performClick()
            // Waiting for idle lets the date dialog appear before ShadowDialog is asked for it.
            compose.waitForIdle()
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                // updateDate takes a zero-based month, which is what Calendar.MONTH gives.
                updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            compose.waitForIdle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                // Confirming here closes the last dialog, and the form then shows 08:00.
                updateTime(8, 0)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            compose.onNodeWithText("08:00", substring = true).assertExists()
            compose.onNodeWithText("Search trains").performClick()
            compose.onNodeWithText("Nangang → Banqiao").assertExists()
        }
        // The result screen's intent is read only after the home activity is closed.
        val result = shadowOf(app).nextStartedActivity
        ActivityScenario.launch<TrainScheduleResultActivity>(result).use {
            // tomorrow's trains after 08:00, none left yet
            waitForText("08:20 → ")
            assertTrue(compose.onAllNodesWithText("Not departed yet").fetchSemanticsNodes().isNotEmpty())
            trainFromRow("08:20 → ", "1111")
        }
    }

    /**
     * Local time noon to the minute, so today's first trains have left and the last have not, and
     * the trains listed from an hour ago are the same in every run (at 12:50, the rows on screen
     * from 11:50 had all left and the test waited in vain for one that had not).
     */
    private fun noon(): Calendar {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // offset is the minutes to add to UTC to reach noon, from -719 to 720. At 09:30 UTC it is
        // 720 - 570 = 150, giving GMT+02:30. At 15:00 UTC it is -180, giving GMT-03:00.
        val offset = 12 * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE))
        // Once the default zone is set, Calendar.getInstance reads noon to the minute.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
        return Calendar.getInstance()
    }

    @Test
    fun trainsThatLeftShowTheirDelayTheOthersNone() {
        // The search starts an hour before local noon, so the list opens with trains that have
        // already left.
        val hourAgo = noon().apply { add(Calendar.HOUR_OF_DAY, -1) }
        // start hands its intent to the app, where Robolectric records it for the launch below.
        TrainScheduleResultActivity.start(app, TrainScheduleResultActivity.SearchCondition("1010", "Nangang", "1050", "Banqiao",
            hourAgo.timeInMillis, model.TrainTimeType.Departure))
        ActivityScenario.launch<TrainScheduleResultActivity>(shadowOf(app).nextStartedActivity).use {
            waitForText("Not departed yet")
            // A departed train shows either "On time" or a delay, and both forms are counted.
            val left = compose.onAllNodesWithText("On time").fetchSemanticsNodes().size +
                compose.onAllNodesWithText(" min late", substring = true).fetchSemanticsNodes().size
            assertTrue(left > 0)
        }
    }

    /**
     * Each row's texts are joined with ", ", so a row begins with its time and ends with its
     * destination.
     */
    private fun rows() = compose.onAllNodesWithText(" → ", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun theStationsNearTheDeviceAndTheTrainsStillToLeave() {
        val noon = noon()
        StationTimetableActivity.start(app, 25.014, 121.4637)
        ActivityScenario.launch<StationTimetableActivity>(shadowOf(app).nextStartedActivity).use {
            // Banqiao, nearest the position given, comes first and shows its trains from now on
            waitForText("Tze-Chiang")
            val from = SimpleDateFormat("HH:mm", Locale.US).format(noon.time)
            // HH:mm strings sort by time as text, so take(5) >= from means every row departs at
            // noon or later.
            assertTrue(rows().all { it.take(5) >= from })
            assertTrue(rows().any { it.endsWith("→ Nangang") })
            // Songshan, where the express trains don't stop
            compose.onNodeWithText("Songshan").performClick()
            // The wait lasts until Songshan's rows have replaced Banqiao's: the list is non-empty
            // and holds no Tze-Chiang train.
            compose.waitUntil(5000) { rows().isNotEmpty() && rows().none { it.contains("Tze-Chiang") } }
            compose.onAllNodesWithText(" → ", substring = true)[0].performClick()
            assertEquals(TrainInfoActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }
}
