package remote

import android.app.Activity
import android.os.Bundle
import android.view.View
import busdata.BusStopInfo
import dialog.ActionDialog

/**
 * Stand-in for the link to a remote display that a screen hands the stop picked to. This build has
 * no remote device nor its service, so none ever connects: the disconnect and permission callbacks
 * never come, no hint is shown and a stop opened is sent nowhere.
 */
object RemoteController {

    fun init(
        activity: Activity,
        onDisconnected: () -> Unit,
        onPermissionRequired: () -> Unit,
        actionItemListener: ActionDialog.ActionItemListener
    ) {
    }

    fun showPermissionHint(activity: Activity, bottomOffset: Int, anchor: View?) {
    }

    fun openStop(stop: BusStopInfo, action: Bundle, activity: Activity) {
    }
}
