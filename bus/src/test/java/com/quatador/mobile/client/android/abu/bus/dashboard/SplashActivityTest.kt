/*
 * Opens the splash screen with the loyalty deep link and a reminder extra. It checks that the
 * splash screen forwards straight to the loyalty program screen, passes the TreeCert page, copies
 * the reminder type and then finishes itself.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun loyaltyLinkOpensTheLoyaltyProgramWithItsPageAndExtras() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val link = Uri.parse("abubus://loyaltyPlant/treecert")
        val intent = Intent(app, SplashActivity::class.java).setData(link).putExtra("reminder_type", "CheckIn")
        // setup() runs the whole launch, so the forward is already recorded when the queue is
        // read.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

        val started = shadowOf(app).nextStartedActivity
        // The target is compared by class name, since only the started intent's component is
        // available to check.
        assertEquals("com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity", started.component?.className)
        assertEquals(LoyaltyPlantProgramActivity.NextPage.TreeCert, started.getSerializableExtra("bundle_key_next_page"))
        assertEquals("CheckIn", started.getStringExtra("reminder_type"))
        assertEquals(true, splash.isFinishing)
    }
}
