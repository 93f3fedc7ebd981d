/*
 * Draws one dialog for the tracker screen's current UiState and reports the user's choices through
 * callbacks rather than acting itself. The Functions dialog hands back the chosen TrackerFunction;
 * the editor, delete-all and tutorial dialogs send DialogEvents that DialogHandler carries out,
 * and the tutorial's move button also reports two tracking values. The editor's text lives only in
 * this composable until Save sends it.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import actions.TrackerFunction
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.tracker.compose.BikeViewModel.UiState
import tracker.TrackerModel
import tracking.TrackingEvent
import tracking.TrackingScreen

/** What the user chose in a tracker dialog; [DialogHandler] carries it out. */
sealed class DialogEvent {
    /**
     * Raw text as typed; saveTracker refuses a blank id and trims both.
     */
    data class Save(val busId: String, val alias: String) : DialogEvent()
    object DeleteAll : DialogEvent()
    object Retry : DialogEvent()
    object Cancel : DialogEvent()
}

/** The dialog of [state]: a bus's functions, the editor, the delete-all question or the tutorial. */
@Composable
fun TrackerDialogs(
    state: UiState?,
    onFlagOneChange: (TrackingEvent) -> Unit,
    onFlagTwoChange: (TrackingScreen) -> Unit,
    onDialogEvent: (DialogEvent) -> Unit,
    onFunctionClick: (TrackerFunction?, TrackerModel) -> Unit,
    onTutorial: () -> Unit
) {
    // Each UiState has one branch; None and null draw nothing, so clearing the state closes the
    // dialog.
    when (state) {
        is UiState.Functions -> AlertDialog(
            onDismissRequest = { onFunctionClick(null, state.model) },
            title = { Text("${state.model.alias()} (${state.model.busId()})") },
            text = {
                Column {
                    // One clickable row per TrackerFunction, in the enum's order; these rows are
                    // the dialog's only actions, hence no buttons, and a dismissal reports a null
                    // function instead.
                    TrackerFunction.entries.forEach { function ->
                        Text(
                            stringResource(function.label),
                            Modifier.fillMaxWidth().clickable { onFunctionClick(function, state.model) }.padding(vertical = 12.dp)
                        )
                    }
                }
            },
            buttons = {}
        )
        is UiState.Edit -> {
            // Keyed on state, so opening the editor for another bus (a new Edit value) starts from
            // that bus's values, not the old text; a new bus starts empty.
            var busId by remember(state) { mutableStateOf(state.model?.busId() ?: "") }
            var alias by remember(state) { mutableStateOf(state.model?.alias() ?: "") }
            AlertDialog(
                onDismissRequest = { onDialogEvent(DialogEvent.Cancel) },
                title = { Text(stringResource(R.string.tracker_edit_title)) },
                text = {
                    Column {
                        // The bus id can be typed only for a new bus; an existing one keeps its id
                        // and only its alias changes.
                        OutlinedTextField(busId, { busId = it }, enabled = state.model == null,
                            label = { Text(stringResource(R.string.tracker_edit_bus_id)) })
                        OutlinedTextField(alias, { alias = it }, label = { Text(stringResource(R.string.tracker_edit_alias)) })
                    }
                },
                confirmButton = {
                    TextButton({ onDialogEvent(DialogEvent.Save(busId, alias)) }) { Text(stringResource(R.string.tracker_save)) }
                },
                dismissButton = {
                    TextButton({ onDialogEvent(DialogEvent.Cancel) }) { Text(stringResource(R.string.tracker_cancel)) }
                }
            )
        }
        // Confirming sends DeleteAll; every other way out is Cancel.
        UiState.DeleteAll -> AlertDialog(
            onDismissRequest = { onDialogEvent(DialogEvent.Cancel) },
            title = { Text(stringResource(R.string.tracker_delete_all_title)) },
            confirmButton = {
                TextButton({ onDialogEvent(DialogEvent.DeleteAll) }) { Text(stringResource(R.string.tracker_function_delete)) }
            },
            dismissButton = {
                TextButton({ onDialogEvent(DialogEvent.Cancel) }) { Text(stringResource(R.string.tracker_cancel)) }
            }
        )
        // The confirm button sends Retry, which only closes the dialog and reports success through
        // DialogHandler.
        UiState.Tutorial -> AlertDialog(
            onDismissRequest = { onDialogEvent(DialogEvent.Cancel) },
            title = { Text(stringResource(R.string.tracker_tutorial_title)) },
            text = { Text(stringResource(R.string.tracker_tutorial_text)) },
            confirmButton = {
                TextButton({ onDialogEvent(DialogEvent.Retry) }) { Text(stringResource(R.string.empty_retry)) }
            },
            dismissButton = {
                TextButton({
                    // The tracking values are reported before the dialog closes, and onTutorial
                    // runs last.
                    onFlagOneChange(TrackingEvent.Tracker)
                    onFlagTwoChange(TrackingScreen.Tracker)
                    onDialogEvent(DialogEvent.Cancel)
                    onTutorial()
                }) { Text(stringResource(R.string.tracker_tutorial_move)) }
            }
        )
        UiState.None, null -> Unit
    }
}
