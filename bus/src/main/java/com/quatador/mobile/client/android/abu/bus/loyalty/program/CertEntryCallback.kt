package com.quatador.mobile.client.android.abu.bus.loyalty.program

import utils.Analytics

/**
 * Tracks the certificate entry and then finishes it.
 */
internal class CertEntryCallback(
    private val activity: LoyaltyPlantProgramActivity
) : Function0<Unit> {
    override fun invoke() {
        // Tracking runs before finishing, so the event uses the activity's current page info.
        Analytics.track("cert_entry") {
            putPageInfo(activity.pageInfo)
        }
        activity.finishCertEntry()
    }
}
