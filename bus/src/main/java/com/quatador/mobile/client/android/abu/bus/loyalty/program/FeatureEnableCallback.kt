package com.quatador.mobile.client.android.abu.bus.loyalty.program

import preferences.ReminderPreferences

/**
 * Turns the flag in [ReminderPreferences] on.
 */
internal object FeatureEnableCallback : Function0<Unit> {
    override fun invoke() {
        // Only ever sets the flag on; nothing here turns it off.
        ReminderPreferences.enabled = true
    }
}
