package com.quatador.mobile.client.android.abu.bus.loyalty.program

import events.EventExtras
import tracking.EventParam

/**
 * Puts the daily check-in action into the event extras.
 */
internal object DailyCheckinExtrasB : Function1<EventExtras, Unit> {
    override fun invoke(extras: EventExtras) {
        // Same action value as DailyCheckinExtrasA; keep the two strings in step.
        extras.put(EventParam.ACTION, "daily_checkin")
    }
}
