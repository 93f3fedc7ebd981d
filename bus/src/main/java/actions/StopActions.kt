/*
 * Models stop actions for display and handles what an action can leave pending. StopActionDialog
 * yields a PendingStopAction, and PendingAction turns it into a dialog whose buttons report a
 * PendingResult to the caller. Only the retry button runs the action again, on the stop's info,
 * and it reports whether that run finished without throwing.
 */
package actions

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import actionsheet.PendingStopAction
import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.R
import data.Stop
import stopaction.run

/** The pass-by screen's stop actions are the nearby screen's. */
typealias StopActionItem = stopaction.ActionItem

/** An action on a stop, shown as [kind]: a plain action, an on/off switch, or a choice among options. */
class StopActionEntry(val kind: Kind, val item: StopActionItem) {
    /**
     * Kind carries only what a row displays; Choice.selected is an index into options.
     */
    sealed class Kind {
        data class Action(val title: String, val action: String) : Kind()
        data class Toggle(val title: String, val checked: Boolean) : Kind()
        data class Choice(val title: String, val options: List<String>, val selected: Int) : Kind()
    }
}

/**
 * Declares its own ActionListener, which has the same shape as ActionListeners.ActionListener but
 * is a separate type; StopActionDialog takes this one.
 */
object StopActions {
    /** Hears the action picked, by its analytics id. */
    interface ActionListener {
        fun onAction(actionItem: String)
    }
}

/** How a pending action ended: the permission to ask for, the settings to open, a retry (done or not), or nothing. */
sealed class PendingResult {
    object PermissionRequired : PendingResult()
    object SettingsRequired : PendingResult()
    /**
     * enabled is true when the retried run finished without throwing.
     */
    data class Retry(val enabled: Boolean) : PendingResult()
    object Cancelled : PendingResult()
}

/**
 * The step an action on [stop] waits on: the precise location it needs (allow, settings, not
 * now), or another try after it failed.
 */
@Composable
fun PendingAction(pendingAction: PendingStopAction, stop: Stop, onResult: (PendingResult) -> Unit) {
    // The composition must be hosted in an Activity; the cast throws otherwise.
    val activity = LocalContext.current as Activity
    // Tapping outside or pressing back goes through onDismissRequest and reports Cancelled, as the
    // not-now button does.
    when (pendingAction) {
        is PendingStopAction.NeedsPreciseLocation -> AlertDialog(
            onDismissRequest = { onResult(PendingResult.Cancelled) },
            text = { Text(stringResource(R.string.stop_action_precise_location)) },
            confirmButton = {
                TextButton(onClick = { onResult(PendingResult.PermissionRequired) }) { Text(stringResource(R.string.location_permission_allow)) }
            },
            dismissButton = {
                TextButton(onClick = { onResult(PendingResult.SettingsRequired) }) { Text(stringResource(R.string.stop_action_settings)) }
            },
        )
        is PendingStopAction.Failed -> AlertDialog(
            onDismissRequest = { onResult(PendingResult.Cancelled) },
            text = { Text(stringResource(R.string.stop_action_failed)) },
            confirmButton = {
                TextButton(onClick = {
                    onResult(PendingResult.Retry(runCatching { pendingAction.item.run(activity, stop.toStopInfo()) }.isSuccess))
                }) { Text(stringResource(R.string.place_search_retry)) }
            },
            dismissButton = {
                TextButton(onClick = { onResult(PendingResult.Cancelled) }) { Text(stringResource(R.string.stop_action_not_now)) }
            },
        )
    }
}
