/*
 * Shows a train report in its current state: a message while it loads, when it fails or when it
 * has no trains, and otherwise one row per train. Each row asks its caller to load that train's
 * report when the row is composed, and a tap passes the trip on.
 */
package trainstatus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.railway.ReportProcessor.ReportState
import model.TrainTrip

/** The trains of a schedule search with their status. */
object TrainStatusPanel {
    /**
     * A row per train: its times, type and number, and whether it is on time; each row shown goes
     * to [onLoadReport] by index, a tapped one to [onGoToDetail].
     */
    @Composable
    fun Content(state: ReportState, isCollapsed: State<Boolean?>, onLoadReport: (Int) -> Unit, onGoToDetail: (TrainTrip) -> Unit) {
        when (state) {
            ReportState.Initial -> Text(stringResource(R.string.train_loading), Modifier.padding(16.dp))
            ReportState.Failed -> Text(stringResource(R.string.railway_load_fail_message), Modifier.padding(16.dp))
            is ReportState.Loaded -> {
                // The no-result text is drawn above the empty list, not instead of it.
                if (state.trains.isEmpty()) Text(stringResource(R.string.train_no_result), Modifier.padding(16.dp))
                // The list starts 72 dp down unless isCollapsed is true, and null counts as not
                // collapsed.
                LazyColumn(Modifier.padding(top = if (isCollapsed.value == true) 0.dp else 72.dp)) {
                    // The effect is keyed on the train number. The report for an index is
                    // requested once when its row enters composition, not on every recomposition,
                    // and again if a different train moves to that index.
                    itemsIndexed(state.trains) { index, trip ->
                        LaunchedEffect(trip.trainNo) { onLoadReport(index) }
                        Column(Modifier.fillMaxWidth().clickable { onGoToDetail(trip) }.padding(16.dp, 8.dp)) {
                            Text(stringResource(R.string.train_trip_row, trip.departure, trip.arrival, trip.type, trip.trainNo, trip.duration))
                            Text(
                                when {
                                    trip.delay < 0 -> stringResource(R.string.train_not_departed)
                                    trip.delay == 0 -> stringResource(R.string.train_on_time)
                                    else -> stringResource(R.string.train_delayed, trip.delay)
                                },
                                color = if (trip.delay > 0) Color(0xFFC62828) else Color(0xFF2E7D32)
                            )
                        }
                        Divider()
                    }
                }
            }
        }
    }
}
