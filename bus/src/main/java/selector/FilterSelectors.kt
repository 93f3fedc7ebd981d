/*
 * Builds two drop-down selectors for the nearby stop filters, one for the radius and one for the
 * sort order. Both go through a shared private Selector. It shows the current choice with a down
 * arrow, opens its menu through the shared DropdownState, and reports the picked option's index.
 * The public functions map that index back to the enum by position.
 */
package selector

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import dropdown.DropdownState
import dropdown.DropdownStyle
import viewmodel.BikeViewModel.PrimaryFilter
import viewmodel.BikeViewModel.SecondaryFilter

/** The nearby stops' distance: how far around the device stops count. */
@Composable
fun PrimaryFilterSelector(filter: PrimaryFilter?, state: DropdownState, enabled: Boolean, onSelect: (PrimaryFilter) -> Unit) {
    // No filter yet shows Far as the current radius. The options are built in values() order, so a
    // menu index is the enum's ordinal.
    Selector(
        stringResource(R.string.nearby_within, (filter ?: PrimaryFilter.Far).metres), state, enabled,
        PrimaryFilter.values().map { stringResource(R.string.nearby_within, it.metres) },
    ) { onSelect(PrimaryFilter.values()[it]) }
}

/** The nearby stops' order: by distance or by name. */
@Composable
fun SecondaryFilterSelector(filter: SecondaryFilter?, state: DropdownState, onSelect: (SecondaryFilter) -> Unit) {
    val names = listOf(stringResource(R.string.nearby_by_distance), stringResource(R.string.nearby_by_name))
    // The names list must follow SecondaryFilter's declaration order, since ordinal indexes it and
    // values()[index] reads it back.
    Selector(names[(filter ?: SecondaryFilter.Distance).ordinal], state, true, names) { onSelect(SecondaryFilter.values()[it]) }
}

@Composable
private fun Selector(text: String, state: DropdownState, enabled: Boolean, options: List<String>, onSelect: (Int) -> Unit) {
    // Only a Simple style with fillWidth stretches the selector; any other style wraps its text.
    val width = if ((state.style as? DropdownStyle.Simple)?.fillWidth == true) Modifier.fillMaxWidth() else Modifier
    Box(width.padding(horizontal = 16.dp)) {
        // A disabled selector is drawn at half alpha and ignores taps.
        Text(
            "$text ▾",
            color = MaterialTheme.colors.onPrimary,
            modifier = Modifier.alpha(if (enabled) 1f else 0.5f).clickable(enabled) { state.expanded = true },
        )
        DropdownMenu(expanded = state.expanded, onDismissRequest = { state.expanded = false }) {
            // Each item closes the menu before reporting its index.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(onClick = {
                    state.expanded = false
                    onSelect(index)
                }) {
                    Text(option)
                }
            }
        }
    }
}
