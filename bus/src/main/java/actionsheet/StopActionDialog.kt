/*
 * Draws a stop's action dialog, runs the tapped action, and reports through onDone whether
 * anything is left pending. Every row kind uses the shared run lambda. It notifies the listener
 * first, then checks the fine-location permission, and then either defers the action or runs it on
 * the stop's info, turning a thrown exception into a Failed result. The caller keeps the rows'
 * checked and selected state; this dialog only draws it.
 */
package actionsheet

import actions.StopActionItem
import actions.StopActions
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import data.Stop
import kotlinx.collections.immutable.ImmutableList
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity.SpeechMode
import settings.VolumeController
import stopaction.needsPreciseLocation
import stopaction.run

/** A row of the stop action dialog: an action, an on/off switch, or a choice among options. */
sealed class ActionRow<T> {
    /**
     * ActionRow is generic in its payload; this dialog uses StopActionItem, the value that run
     * receives.
     */
    abstract val title: String
    abstract val item: T

    data class Action<T>(override val title: String, override val item: T, val action: String) : ActionRow<T>()
    data class Toggle<T>(override val title: String, override val item: T, val checked: Boolean) : ActionRow<T>()
    data class Choice<T>(override val title: String, override val item: T, val options: List<String>, val selected: Int) : ActionRow<T>()
}

/** What an action left to do: get the precise location first, or try again after [error]. */
sealed class PendingStopAction {
    /**
     * Each pending state keeps its item so that the follow-up dialog can run it again.
     */
    abstract val item: StopActionItem

    data class NeedsPreciseLocation(override val item: StopActionItem) : PendingStopAction()
    data class Failed(override val item: StopActionItem, val error: Throwable) : PendingStopAction()
}

/**
 * The actions on [stop]: a tap reports the action's id to [listener] and runs it; an action that
 * needs the precise location without it, or a switch that fails, ends with what it waits on
 * ([onDone] with it, else null). A choice of the arrival timer's speech sets it and opens the timer.
 */
@Composable
fun StopActionDialog(
    stop: Stop,
    rows: ImmutableList<ActionRow<StopActionItem>>,
    listener: StopActions.ActionListener,
    onDone: (PendingStopAction?) -> Unit,
) {
    val activity = LocalContext.current as Activity
    // The permission is checked at tap time, not when the dialog is composed, so a grant made
    // after the dialog opened still counts.
    val run = { item: StopActionItem ->
        listener.onAction(item.id)
        val precise = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        onDone(
            if (item.needsPreciseLocation && !precise) {
                // The action is not run here; only the item travels in the result.
                PendingStopAction.NeedsPreciseLocation(item)
            } else {
                // A successful run yields null, so onDone(null) covers both a finished action and
                // a plain dismissal. For example, a run that throws becomes Failed(item,
                // thatException); runCatching catches any Throwable.
                runCatching { item.run(activity, stop.toStopInfo()) }.exceptionOrNull()?.let { PendingStopAction.Failed(item, it) }
            }
        )
    }
    // Dismissing without a tap reports null and runs nothing.
    Dialog(onDismissRequest = { onDone(null) }) {
        Surface {
            Column(Modifier.padding(8.dp)) {
                Text(stop.name, style = MaterialTheme.typography.h6, modifier = Modifier.padding(8.dp))
                rows.forEach { row ->
                    when (row) {
                        is ActionRow.Action -> Text(row.title, Modifier.fillMaxWidth().clickable { run(row.item) }.padding(12.dp))
                        is ActionRow.Toggle -> Row(Modifier.fillMaxWidth().clickable { run(row.item) }.padding(12.dp)) {
                            Text(row.title, Modifier.weight(1f))
                            // A null onCheckedChange makes the checkbox display-only. The whole
                            // row handles the tap, and checked shows the row's value, not the tap.
                            Checkbox(checked = row.checked, onCheckedChange = null)
                        }
                        is ActionRow.Choice -> {
                            Text(row.title, Modifier.padding(12.dp))
                            // An option's position is its speech mode index: tapping the second
                            // option, index 1, stores SpeechMode.fromIndex(1).
                            row.options.forEachIndexed { index, option ->
                                Row(Modifier.fillMaxWidth().clickable {
                                    // The mode is stored before run, so it is kept even when the
                                    // action then fails or waits on the permission.
                                    VolumeController(activity).setSpeechMode(SpeechMode.fromIndex(index))
                                    run(row.item)
                                }.padding(horizontal = 24.dp, vertical = 8.dp)) {
                                    // Selection compares the index with row.selected, so a tap
                                    // does not move the dot until the caller supplies new rows.
                                    RadioButton(selected = index == row.selected, onClick = null)
                                    Text(option)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
