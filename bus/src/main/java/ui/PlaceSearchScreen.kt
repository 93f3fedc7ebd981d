/*
 * A stateless search screen: the caller owns the query and the results, and every change comes
 * back through the callbacks. Typing goes to onInputTextChanged. Below the field, the suggestion
 * state picks a progress bar, a failure message with two buttons, or one list holding the
 * suggestions and then the routes.
 */
package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.place.PlaceSuggestion
import com.quatador.mobile.client.android.abu.bus.place.ReportProcessor.SuggestionState
import kotlinx.collections.immutable.ImmutableList
import model.BusRoute
import tracking.TrackingScreen

/**
 * The place search: the query field, then the suggestions (places, stops, addresses) and the
 * routes whose names hold the query. A failed search offers a retry and a close.
 */
@Composable
fun PlaceSearchScreen(
    source: TrackingScreen,
    query: String,
    suggestionState: SuggestionState,
    routeState: ImmutableList<BusRoute>,
    onInputTextChanged: (String) -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onSearchQueryRequested: () -> Unit,
    onSuggestionSelected: (PlaceSuggestion) -> Unit,
    onStartLoading: () -> Unit,
    onCancel: () -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        TextField(
            value = query,
            onValueChange = onInputTextChanged,
            modifier = Modifier.fillMaxWidth().testTag("edit_place"),
            placeholder = { Text(stringResource(R.string.place_search_hint)) },
            singleLine = true,
        )
        // The clear button shows only while there is text. It calls three callbacks in this order,
        // and the last one gets an empty query.
        if (query.isNotEmpty()) {
            TextButton(onClick = { onSearchQueryRequested(); onStartLoading(); onSearchQueryChanged("") }) {
                Text(stringResource(R.string.place_search_clear))
            }
        }
        // Routes appear only in the Loaded state, after the suggestions; while loading or after a
        // failure they are not shown.
        when (suggestionState) {
            is SuggestionState.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
            is SuggestionState.Failed -> {
                Text(stringResource(R.string.place_search_failed), Modifier.padding(16.dp))
                Button(onClick = onCancel, Modifier.padding(horizontal = 16.dp)) { Text(stringResource(R.string.place_search_retry)) }
                TextButton(onClick = onClose, Modifier.padding(horizontal = 16.dp)) { Text(stringResource(R.string.place_search_close)) }
            }
            is SuggestionState.Loaded -> LazyColumn {
                items(suggestionState.suggestions) { suggestion ->
                    val data = suggestion.payload()
                    // This when is used as a value without else, so it must cover every suggestion
                    // kind, and a new kind will not compile until it gets a label.
                    val kind = when (suggestion) {
                        is PlaceSuggestion.Poi -> R.string.place_search_kind_place
                        is PlaceSuggestion.Stop -> R.string.place_search_kind_stop
                        is PlaceSuggestion.Outcome -> R.string.place_search_kind_address
                    }
                    Column(Modifier.fillMaxWidth().clickable { onSuggestionSelected(suggestion) }.padding(16.dp)) {
                        Text(data.name)
                        // The address follows the kind label after a dot only when it is
                        // non-empty; otherwise the label stands alone.
                        Text(stringResource(kind) + if (data.address.isEmpty()) "" else " · " + data.address)
                    }
                }
                // Route rows show the route text with name and description, and they are not
                // tappable.
                items(routeState) { route ->
                    Text(stringResource(R.string.place_search_route, route.routeName, route.description), Modifier.padding(16.dp))
                }
            }
        }
    }
}
