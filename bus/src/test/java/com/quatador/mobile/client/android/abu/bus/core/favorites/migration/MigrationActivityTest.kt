/*
 * Runs the favourites migration screen three ways. With one favourite route stored, the screen
 * shows the count, and closing it waits out a toast before returning RESULT_OK with a Completed
 * status. The banner's button returns RESULT_CANCELED at once. Any action other than migrate
 * leaves the screen destroyed as soon as it starts. Each launch carries the action and a
 * TutorialConfig tracking payload.
 */
package com.quatador.mobile.client.android.abu.bus.core.favorites.migration

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import database.BusDatabaseHelper
import favorites.BikeViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tracking.TrackingScreen
import tracking.YI13nApi
import tutorial.TutorialConfig
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MigrationActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun migrate(action: String) = Intent(app, MigrationActivity::class.java)
        .putExtra("key.action", action)
        .putExtra("key.i13n.payload", TutorialConfig(YI13nApi.RouteSearch, TrackingScreen.BusRouteSearch, "tutorial", "data_error", "error"))

    @Test
    fun closingAfterTheToastReportsCompletedAndTheBannerLeavesNoResult() {
        // One stored favourite route gives the count of 1 in the message.
        BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.setFavoriteRoute(it, 12, true) }
        ActivityScenario.launchActivityForResult<MigrationActivity>(migrate("action.migrate")).use {
            compose.onNodeWithText("1 favourite is in your account").assertExists()
            compose.onNodeWithText("Close").performClick()
            // the toast goes after its long duration, and the screen closes 300 ms later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            assertEquals(Activity.RESULT_OK, it.result.resultCode)
            // The status is read back as a Parcelable under the migrationStatus key.
            assertEquals(BikeViewModel.MigrationStatus.Completed, it.result.resultData.getParcelableExtra<BikeViewModel.MigrationStatus>("migrationStatus"))
        }
        ActivityScenario.launchActivityForResult<MigrationActivity>(migrate("action.migrate")).use {
            compose.onNodeWithText("I got it").performClick()
            // No clock is moved forward here, so the result must already be set when the click
            // returns.
            assertEquals(Activity.RESULT_CANCELED, it.result.resultCode)
        }
        // only the migrate action opens the screen
        ActivityScenario.launch<MigrationActivity>(migrate("other")).use {
            assertEquals(Lifecycle.State.DESTROYED, it.state)
        }
    }
}
