/*
 * Shows, according to the caller's Selection, either nothing, a dialog listing a stop's actions,
 * or an alert asking for the precise location. The caller owns Selection and it changes only
 * through onSelectionChange: each tap or dismissal moves it back to Empty or on to
 * StopPendingAction. Tapping an action first tells the listener, then checks ACCESS_FINE_LOCATION.
 * If the action needs that permission and it is not granted, the stop and action are held in a
 * PendingAction and not run. Otherwise the dialog closes and the action runs at once.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity.Selection
import menu.ActionEntry
import menu.PendingAction
import stopaction.StopActionList
import stopaction.needsPreciseLocation
import stopaction.run

/**
 * The nearby screen's stop actions: the actions of the selected stop; an action that needs the
 * precise location without it waits, and the sheet then asks for it ([onRequestPermission]),
 * sends to the app's settings ([onOpenSettings]) or, declined, says why ([onPermissionDenied]).
 */
@Composable
fun StopActionSheet(
    selection: Selection,
    listener: StopActionList.Listener,
    onRequestPermission: () -> Unit,
    onPermissionDenied: () -> Unit,
    onOpenSettings: () -> Unit,
    onSelectionChange: (Selection) -> Unit,
) {
    // The composition's context must be an Activity, or this cast throws. The activity is used
    // both for the permission check and to run the chosen action.
    val activity = LocalContext.current as Activity
    when (selection) {
        is Selection.Empty -> Unit
        is Selection.StopActions -> Dialog(onDismissRequest = { onSelectionChange(Selection.Empty) }) {
            Column(Modifier.padding(8.dp)) {
                // The stop's name heads the dialog, above one clickable entry per action.
                Text(selection.stop.stopName, style = MaterialTheme.typography.h6, modifier = Modifier.padding(8.dp))
                selection.actions.forEach { entry ->
                    Column(Modifier.fillMaxWidth().clickable {
                        // The listener is told before the permission check, so it hears of the
                        // choice even when the action then waits.
                        listener.onActionSelected(entry.value)
                        // The permission is checked at tap time, not when the dialog is drawn, so
                        // a grant made since the sheet opened counts.
                        val precise = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                        // Only actions flagged needsPreciseLocation are held back. For example,
                        // with coarse location alone a flagged action waits while unflagged ones
                        // run.
                        if (entry.item.needsPreciseLocation && !precise) {
                            // The new selection carries the stop and the action, so the alert
                            // replaces the action dialog.
                            onSelectionChange(Selection.StopPendingAction(PendingAction(selection.stop, entry.item)))
                        } else {
                            // The selection is cleared before the action runs, so the dialog is
                            // already closing when the action starts.
                            onSelectionChange(Selection.Empty)
                            entry.item.run(activity, selection.stop)
                        }
                    }.padding(12.dp)) {
                        // Highlighted entries are drawn bold. Detailed entries add a caption line
                        // under the title.
                        Text(entry.title, fontWeight = if (entry is ActionEntry.Highlighted) FontWeight.Bold else FontWeight.Normal)
                        if (entry is ActionEntry.Detailed) Text(entry.detail, style = MaterialTheme.typography.caption)
                    }
                }
            }
        }
        is Selection.StopPendingAction -> AlertDialog(
            onDismissRequest = { onSelectionChange(Selection.Empty) },
            text = { Text(stringResource(R.string.stop_action_precise_location)) },
            confirmButton = {
                TextButton(onClick = {
                    onSelectionChange(Selection.Empty)
                    onRequestPermission()
                }) { Text(stringResource(R.string.location_permission_allow)) }
            },
            dismissButton = {
                Column {
                    // Every button in the alert clears the selection before calling back, so the
                    // alert closes whichever way it is answered.
                    TextButton(onClick = {
                        onSelectionChange(Selection.Empty)
                        onOpenSettings()
                    }) { Text(stringResource(R.string.stop_action_settings)) }
                    // Declining reports through onPermissionDenied only. The held action is not
                    // run here.
                    TextButton(onClick = {
                        onSelectionChange(Selection.Empty)
                        onPermissionDenied()
                    }) { Text(stringResource(R.string.stop_action_not_now)) }
                }
            },
        )
    }
}
