/*
 * Checks that the promotion screen's confirm button opens only links of the app's own scheme, and
 * that it opens them through the splash screen with the link as the intent data. The helper
 * promote lets PromoteActivity.start build the launch intent on the application context, so each
 * test launches exactly the intent the app would send.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromoteActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun promote(action: String): Intent {
        // The start call is only recorded under Robolectric, and nextStartedActivity removes it
        // from that record, so each call returns the intent that this start produced.
        PromoteActivity.start(app, "Grow a tree", "Join and collect rewards", "Join", "Later", action)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun joinOpensTheAppLinksItAcceptsThroughSplash() {
        ActivityScenario.launch<PromoteActivity>(promote("abubus://loyaltyPlant?showInfo=true")).use {
            compose.onNodeWithText("Join").performClick()
            val opened = shadowOf(app).nextStartedActivity
            // The link is not opened directly: it goes to SplashActivity, which receives it as its
            // data.
            assertEquals(SplashActivity::class.java.name, opened.component?.className)
            assertEquals(Uri.parse("abubus://loyaltyPlant?showInfo=true"), opened.data)
        }
        // a link of another scheme is not opened
        ActivityScenario.launch<PromoteActivity>(promote("https://loyalty.example/join")).use {
            compose.onNodeWithText("Join").performClick()
            // nextStartedActivity returns null when nothing was started, so this shows the click
            // sent nothing for a link of another scheme.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
