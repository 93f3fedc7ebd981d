/*
 * Draws the arrival timer's sheet content in Compose from a StopTimeViewModel route state and
 * volume values. It holds no state of its own, so the caller must feed each onVolume value back as
 * volumeLevel for the slider to move.
 */
package screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeViewModel
import model.BusStopInfo
import stoplist.estimateText

/** The arrival timer's sheet: the stop, its route and next bus, a way to the route, and the speech volume. */
object VolumeSheet {
    /**
     * Without a route in the state, only the stop name, the route button, the volume label and the
     * slider show. Without an estimate, the placeholder text replaces the time.
     */
    @Composable
    fun show(
        stop: BusStopInfo,
        state: StopTimeViewModel.RouteState,
        speaker: Boolean,
        volumeLevel: Int,
        maxVolume: Int,
        onOpenRoute: (BusStopInfo) -> Unit,
        onVolume: (Int) -> Unit,
    ) {
        val context = LocalContext.current
        val arrival = state.route
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stop.stopName, style = MaterialTheme.typography.h5)
            if (arrival != null) {
                Text(arrival.routeName, style = MaterialTheme.typography.h6)
                Text(arrival.estimate?.let { estimateText(context, it) } ?: stringResource(R.string.estimation_placeholder),
                    style = MaterialTheme.typography.h3)
            }
            TextButton(onClick = { onOpenRoute(stop) }) { Text(stringResource(R.string.stop_action_route)) }
            Text(stringResource(if (speaker) R.string.timer_volume_speaker else R.string.timer_volume))
            // A maxVolume of zero or less hides the slider, since a 0f..0f range would leave
            // nothing to drag.
            if (maxVolume > 0) {
                Slider(
                    value = volumeLevel.toFloat(),
                    onValueChange = { onVolume(it.toInt()) },
                    valueRange = 0f..maxVolume.toFloat(),
                    steps = (maxVolume - 1).coerceAtLeast(0),
                )
            }
        }
    }
}
