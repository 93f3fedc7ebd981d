/*
 * Draws the pass-by screen from a State holding PassbyViewModel's UiState: a header with the stop
 * count and an info button, one status line, then the stop rows. It only reads the state and
 * reports taps. Sorting and reloading are done in the view model.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import data.Stop
import stoplist.estimateText

/**
 * A place's stops: each route with its direction and next bus; a tap on one opens its actions
 * ([onStopClick]), the "i" what the list shows ([onInfo]).
 */
@Composable
fun PassbyContent(
    uiState: State<PassbyViewModel.UiState?>,
    modifier: Modifier,
    onInfo: () -> Unit,
    onStopClick: (Stop) -> Unit,
) {
    // Nothing is drawn until the first state arrives. Reading value here makes the composable
    // recompose when the state changes.
    val state = uiState.value ?: return
    val context = LocalContext.current
    Column(modifier) {
        Row(Modifier.fillMaxWidth()) {
            // Counts the items currently held, so it reads zero during the first load.
            Text(stringResource(R.string.passby_count, state.items.size), Modifier.weight(1f).padding(16.dp))
            TextButton(onClick = onInfo) { Text("i") }
        }
        when {
            // At most one status shows, in this order: loading hides an error, and an error hides
            // the empty message.
            state.loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error != null -> Text(stringResource(R.string.passby_failed), Modifier.padding(16.dp))
            state.items.isEmpty() -> Text(stringResource(R.string.passby_no_stops), Modifier.padding(16.dp))
        }
        // The list is drawn under the status in every case. A reload keeps its previous items, so
        // the old rows stay visible below the bar.
        LazyColumn {
            items(state.items) { item ->
                Row(Modifier.fillMaxWidth().clickable { onStopClick(item.stop) }.padding(16.dp, 12.dp)) {
                    // state.color is an ARGB int, which the view model fills from its own
                    // constructor argument.
                    Text(item.routeName, color = Color(state.color), modifier = Modifier.padding(end = 12.dp))
                    Text(item.pathName, Modifier.weight(1f))
                    // A null estimate shows the placeholder string instead of estimateText.
                    Text(item.estimate?.let { estimateText(context, it) } ?: stringResource(R.string.estimation_placeholder))
                }
            }
        }
    }
}
