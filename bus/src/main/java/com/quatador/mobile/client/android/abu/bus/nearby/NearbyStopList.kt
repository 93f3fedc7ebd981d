/*
 * Draws the nearby screen's state as one column: a progress bar when loading, then either a
 * message or a scrolling list of locations, each followed by its stops. The caller owns all the
 * state. This composable only reads isLoading and uiState and reports taps through its two
 * callbacks. A location tap passes the NearbyLocation itself. A stop's button passes the
 * BusStopInfo inside the row's item.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import model.BusStopInfo
import tracking.TrackingEvent
import viewmodel.BikeViewModel.NearbyLocation
import viewmodel.BikeViewModel.UiState

/**
 * The places near the device, each with its routes' stops and their next buses; a place opens its
 * buses ([onLocationClick]), a stop's "⋯" its actions ([onStopActions]). Says so when there are none.
 */
@Composable
fun NearbyStopList(
    isLoading: Boolean?,
    uiState: UiState?,
    trackingPage: TrackingEvent,
    onLocationClick: (NearbyLocation) -> Unit,
    onStopActions: (BusStopInfo) -> Unit,
) {
    Column {
        // isLoading is nullable and only true shows the bar, so null counts as not loading.
        if (isLoading == true) LinearProgressIndicator(Modifier.fillMaxWidth())
        when (uiState) {
            // A null state is treated like waiting for a location. The message is left out while
            // loading, so isLoading true with uiState null shows the bar alone.
            null, is UiState.WaitingForLocation -> if (isLoading != true) Message(R.string.nearby_no_location)
            is UiState.Failed -> Message(R.string.nearby_failed)
            is UiState.Loaded -> if (uiState.locations.isEmpty()) {
                // An empty Loaded list gets its own message rather than an empty list.
                Message(R.string.nearby_empty)
            } else {
                // Each location item holds its header and all its stop rows, so the stops scroll
                // together with their location.
                LazyColumn {
                    items(uiState.locations) { location ->
                        Column(Modifier.fillMaxWidth().clickable { onLocationClick(location) }.padding(16.dp, 12.dp)) {
                            Text(location.name, style = MaterialTheme.typography.h6)
                            // location.distance is passed as the format argument of the
                            // nearby_distance string.
                            Text(stringResource(R.string.nearby_distance, location.distance), style = MaterialTheme.typography.caption)
                        }
                        location.stops.forEach { stop ->
                            Row(Modifier.fillMaxWidth().padding(start = 24.dp)) {
                                Text("${stop.routeName} ${stop.pathName}", Modifier.weight(1f).padding(vertical = 12.dp))
                                Text(stop.estimate, Modifier.padding(12.dp))
                                // Passes stop.stop, the BusStopInfo carried by the row, not the
                                // row's own item.
                                TextButton(onClick = { onStopActions(stop.stop) }) { Text("⋯") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes a string resource id, not text, and shows it with 16dp padding.
 */
@Composable
private fun Message(text: Int) {
    Text(stringResource(text), Modifier.padding(16.dp))
}
