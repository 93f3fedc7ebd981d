/*
 * A Compose screen of a station's departures. It reads the location state and the station list,
 * orders the stations by distance when location is on, and keeps the picked station in remembered
 * state, falling back to the first one. A LaunchedEffect reports the current station to the
 * caller. The caller loads the timetable state, which is drawn below the station strip.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import components.TrainTitle
import model.Timetable
import model.TrainData
import model.TrainStation
import model.TrainTimetable
import state.LocationState

/**
 * The stations, nearest the position first when [useLocation] and one is known, and the trains
 * still to leave the station picked (the nearest at first): a station picked goes to
 * [onStationSelected], the refresh to [onRefresh], a train tapped to [onRowClick].
 */
@Composable
fun StationTimetableScreen(
    useLocation: Boolean,
    userLocation: MutableState<LocationState>,
    stations: State<Result<TrainData>?>,
    onRetry: () -> Unit,
    timetable: State<Result<List<Timetable>>?>,
    onStationSelected: (TrainStation) -> Unit,
    onRefresh: (TrainStation) -> Unit,
    onRowClick: (TrainTimetable) -> Unit,
) {
    // Both a fresh fix and a cached one are used for sorting; only Unavailable leaves no location.
    val location = when (val state = userLocation.value) {
        is LocationState.Current -> state.location
        is LocationState.Cached -> state.location
        is LocationState.Unavailable -> null
    }
    val all = stations.value?.getOrNull()?.stations
    // With location off or unknown, the stations stay in the API's order.
    val sorted = if (useLocation && location != null) all?.sortedBy { distance(location, it) } else all
    // The user's pick survives recomposition but not the screen leaving the composition; null
    // means nothing has been picked yet.
    var selected by remember { mutableStateOf<TrainStation?>(null) }
    // While nothing is picked, the current station follows the sort, so a new fix can change it.
    val current = selected ?: sorted?.firstOrNull()
    // The effect is keyed on the station, so onStationSelected runs once per change of current,
    // not on every recomposition.
    LaunchedEffect(current) { current?.let(onStationSelected) }
    Column(Modifier.fillMaxSize()) {
        TrainTitle(stringResource(R.string.train_station_timetable))
        // The notice is shown above the strip; the stations are still listed, unsorted.
        if (useLocation && location == null) Text(stringResource(R.string.location_unavailable), Modifier.padding(16.dp, 4.dp))
        when {
            // A null value means the request has not answered; a failed Result, or one without
            // stations, falls through to the retry button.
            stations.value == null -> Text(stringResource(R.string.train_loading), Modifier.padding(16.dp))
            sorted == null -> TextButton(onClick = onRetry) { Text(stringResource(R.string.load_fail_try_agin)) }
            else -> Row(Modifier.horizontalScroll(rememberScrollState())) {
                sorted.forEach { station ->
                    TextButton(onClick = { selected = station }) {
                        // The bold name marks the current station, including the first one used
                        // before any pick.
                        Text(station.name, fontWeight = if (station == current) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
        // No current station means no list was loaded or it is empty, so no timetable part is
        // drawn.
        if (current != null) {
            // The refresh always names the current station, whether it was picked or chosen by
            // default.
            TextButton(onClick = { onRefresh(current) }) { Text(stringResource(R.string.train_refresh)) }
            val trains = timetable.value
            when {
                trains == null -> Text(stringResource(R.string.train_loading), Modifier.padding(16.dp))
                // These cases show one message each, but the LazyColumn below is still drawn, and
                // it is empty in every one of them.
                trains.isFailure -> Text(stringResource(R.string.railway_load_fail_message), Modifier.padding(16.dp))
                // getOrThrow cannot throw here, because a failure is handled in the case above.
                trains.getOrThrow().isEmpty() -> Text(stringResource(R.string.railway_no_train), Modifier.padding(16.dp))
            }
            LazyColumn {
                // orEmpty keeps the list empty while loading or after a failure.
                items(trains?.getOrNull().orEmpty()) { train ->
                    Text(stringResource(R.string.railway_timetable_row, train.departure, train.type, train.trainId, train.destination),
                        Modifier.fillMaxWidth().clickable { onRowClick(train) }.padding(16.dp, 8.dp))
                    Divider()
                }
            }
        }
    }
}

/**
 * The straight-line distance in metres; Location.distanceBetween writes it into the array's first
 * slot, which is then returned.
 */
private fun distance(location: Location, station: TrainStation): Float =
    FloatArray(1).also { Location.distanceBetween(location.latitude, location.longitude, station.latitude, station.longitude, it) }[0]
