/*
 * Runs `CheckInReminderWorker` directly, outside WorkManager's scheduler, and follows its reminder
 * through to the screen it opens. One run must post a single notification whose tap goes to
 * `SplashActivity` with a loyalty link, raise the stored check-in count, and leave the next
 * reminder queued under a unique work name. Splash then turns that link into the programme screen
 * with reminder extras. Turning the switch off on the reminder settings screen changes what the
 * next worker run does, so a second run adds nothing to the count.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.LoyaltyRemindersActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker.CheckInReminderWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferences.ReminderPreferences

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun checkInReminderNotifiesOpensTheLoyaltyProgramThroughSplashAndQueuesTheNext() = runBlocking {
        // The worker queues its follow-up through WorkManager, so a test instance must exist
        // before `doWork` runs. The `getInstance` lookup below reads that same instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The worker is built with the application context and `doWork` is called straight away,
        // so no constraints or delays apply.
        val result = TestListenableWorkerBuilder<CheckInReminderWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)

        // `single()` fails on zero or on several notifications, so exactly one post per run is
        // part of the check.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The pending intent is unwrapped to the intent it would fire, so its target and link can
        // be compared without sending it.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        assertEquals(Uri.parse("abubus://loyaltyPlant"), tap.data)
        // The count is read back from `ReminderPreferences`; one run from a fresh store makes it
        // 1.
        assertEquals(1, ReminderPreferences.checkInCount)
        // The unique work name is a literal here, so the worker must queue its follow-up under the
        // same string.
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminder_check_in").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, next.state)

        // `setup` takes Splash through create, start and resume, where it reads the link and
        // starts the next screen.
        Robolectric.buildActivity(SplashActivity::class.java, tap).setup()
        val opened = shadowOf(app).nextStartedActivity
        // The target is compared by class-name string, so the programme screen's class need not be
        // referenced here.
        assertEquals("com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity", opened.component?.className)
        assertEquals("CheckIn", opened.getStringExtra("reminder_type"))
        assertEquals("Time to check in", opened.getStringExtra("reminder_title"))

        // reminders turned off on the reminder setting screen: nothing is shown or counted any more
        ActivityScenario.launch(LoyaltyRemindersActivity::class.java).use {
            // The only toggleable node on the screen is the on/off switch. It must start on, since
            // one click leaves it off.
            compose.onNode(isToggleable()).performClick().assertIsOff()
        }
        // The second run's result is not checked; only the unchanged count below shows the switch
        // reached the worker.
        TestListenableWorkerBuilder<CheckInReminderWorker>(app).build().doWork()
        assertEquals(1, ReminderPreferences.checkInCount)
    }
}
