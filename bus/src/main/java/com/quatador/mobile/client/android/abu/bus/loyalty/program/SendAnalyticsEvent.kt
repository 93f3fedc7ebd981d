package com.quatador.mobile.client.android.abu.bus.loyalty.program

import tracking.Breadcrumbs
import tracking.EventParam

/**
 * Fills a tracking event with the page info and the given action.
 */
internal class SendAnalyticsEvent(private val activity: LoyaltyPlantProgramActivity, private val action: String) :
    Function1<Breadcrumbs, Unit> {
    /**
     * Page info is read from the activity when invoked; the action is fixed at construction.
     */
    override fun invoke(yi13nSend: Breadcrumbs) {
        yi13nSend.putPageInfo(activity.pageInfo)
        yi13nSend.putExtras { put(EventParam.ACTION, action) }
    }
}
