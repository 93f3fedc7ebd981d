/*
 * Draws the tracked-bus list inside a Box and picks one state per composition: an error with a
 * retry button, nothing, an empty hint, or a scrolling list of rows that report taps through
 * onItemClick. The error check comes first, so an error hides a list that has already loaded. A
 * null list with no error means the first load has not finished, and the Box stays empty, sized
 * only by the caller's modifier.
 */
package stoplist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import tracker.TrackerModel

/**
 * The tracked buses, each with where it is now; the [error] with a retry instead when the list
 * failed to load, and a hint while it is empty. Nothing shows before the first load.
 */
@Composable
fun StopListContent(
    modifier: Modifier,
    trackers: List<TrackerModel>?,
    error: BusEmptyView.ErrorType?,
    onRetry: () -> Unit,
    onItemClick: (TrackerModel) -> Unit,
) {
    Box(modifier) {
        when {
            error != null -> Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(error.message))
                Button(onClick = onRetry) { Text(stringResource(R.string.empty_retry)) }
            }
            trackers == null -> Unit
            trackers.isEmpty() -> Text(stringResource(R.string.tracker_empty), Modifier.align(Alignment.Center).padding(24.dp))
            else -> LazyColumn(Modifier.fillMaxWidth()) {
                // No key is given, so rows are keyed by position and the index goes unused.
                // clickable sits before padding in the modifier chain, so the whole padded row
                // takes the tap, not just its text.
                itemsIndexed(trackers) { _, model ->
                    Column(Modifier.fillMaxWidth().clickable { onItemClick(model) }.padding(16.dp)) {
                        Text("${model.alias()} (${model.busId()})", style = MaterialTheme.typography.subtitle1)
                        // Online buses show route, direction and last stop as "route direction ·
                        // stop". Offline ones show only the not-running text, whatever names the
                        // model still holds.
                        Text(
                            if (model.online) "${model.routeName} ${model.directionName} · ${model.stopName}"
                            else stringResource(R.string.tracker_not_running),
                            style = MaterialTheme.typography.body2
                        )
                    }
                    // A divider follows every row, the last one included.
                    Divider()
                }
            }
        }
    }
}
