/*
 * Hosts the loyalty reminder screen: after the base activity's setup, its content is set to the
 * LoyaltyReminderContent composable.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder

import android.os.Bundle
import androidx.activity.compose.setContent
import reminders.LoyaltyReminderContent
import base.BaseActivity

class LoyaltyRemindersActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LoyaltyReminderContent()
        }
    }
}
