/*
 * Renders one train's timetable from a load result held in Compose State. A null result means
 * still loading, a failure shows the error text and a retry button, and a success lists the remark
 * and one row per stop. The title bar shows the train's name once loaded and a generic title until
 * then.
 */
package screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import components.TrainTitle
import model.TrainInfo

/** A train: its name, remark and stops with their times; a failed load offers [onRetry]. */
@Composable
fun TrainInfoScreen(state: State<Result<TrainInfo>?>, onRetry: () -> Unit) {
    val result = state.value
    // getOrNull turns a failed Result into null, so below, a non-null result with null info means
    // the load failed.
    val info = result?.getOrNull()
    Column(Modifier.fillMaxSize()) {
        TrainTitle(info?.name ?: stringResource(R.string.train_info_title))
        // The null-result check must come first, because a null result also gives null info and
        // would otherwise show as a failure.
        when {
            result == null -> Text(stringResource(R.string.train_loading), Modifier.padding(16.dp))
            info == null -> {
                Text(stringResource(R.string.railway_load_fail_message), Modifier.padding(16.dp))
                TextButton(onClick = onRetry) { Text(stringResource(R.string.load_fail_try_agin)) }
            }
            else -> {
                Text(info.remark, Modifier.padding(16.dp, 8.dp))
                LazyColumn {
                    items(info.stops) { stop ->
                        Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
                            // The station name takes the leftover width, and both times get fixed
                            // 64 dp columns so they line up from row to row.
                            Text(stop.stationName, Modifier.weight(1f))
                            Text(stop.arrival, Modifier.width(64.dp))
                            Text(stop.departure, Modifier.width(64.dp))
                        }
                        Divider()
                    }
                }
            }
        }
    }
}
