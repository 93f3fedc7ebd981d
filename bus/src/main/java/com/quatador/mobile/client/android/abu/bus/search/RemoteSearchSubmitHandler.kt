/*
 * Hands the migration helper the activity's sheet height plus a tutorial configuration built from
 * its screen, analytics page and three fixed string keys.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class RemoteSearchSubmitHandler(
    private val activity: RouteSearchComposeActivity
) : () -> Unit {
    override fun invoke() {
        activity.migrationHelper.submit(activity.sheetHeight, tutorial.TutorialConfig(
            activity.screen,
            activity.analyticsPage,
            "bus_routeSearch_remote_tutorial",
            "bus_routeSearch_remote_data_error",
            "bus_routeSearch_remote_error"
        ))
    }
}
