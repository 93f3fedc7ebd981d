/*
 * A stateless composable: all state comes in as parameters and all changes go out through
 * callbacks. It looks up the selected station in the legend, then lays out a style row, a
 * BikeMapView wrapped in AndroidView, an optional line for the selected station and the legend
 * list. The map and the list take equal shares of the remaining height. Taps on a station in the
 * list or on the map, on a blank part of the map, or on the selected line go to the selection
 * callbacks.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.R

/**
 * The bike-share screen: the style selector, the map with a marker per station, the selected
 * station, and the legend listing the stations nearest first.
 */
@Composable
fun BikeScreen(
    userLocation: MutableState<LatLng>,
    hasLocationPermission: MutableState<Boolean>,
    selectedStationId: State<Int?>,
    isLocationEnabled: Boolean,
    stationIcon: (BikeStation, Boolean) -> BitmapDescriptor,
    stationLegend: State<List<BikeStation>>,
    mapStyle: State<BikeStyle>,
    onWidthCalculated: (IntSize) -> Unit,
    onItemSelected: (BikeStation) -> Unit,
    onStyleSelected: (BikeStyle) -> Unit,
    deselectItem: () -> Unit,
    updateSelectedStation: (BikeStation?) -> Unit,
) {
    val stations = stationLegend.value
    // Null when the selected id is null or not in the legend, which hides the selected line.
    val selected = stations.firstOrNull { it.id == selectedStationId.value }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(stringResource(R.string.bike_title)) })
        Row {
            BikeStyle.values().forEach { style ->
                TextButton(onClick = { onStyleSelected(style) }) {
                    // The current style is shown in bold.
                    Text(stringResource(if (style == BikeStyle.Bikes) R.string.bike_style_bikes else R.string.bike_style_docks),
                        fontWeight = if (style == mapStyle.value) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        // The factory builds the map once and wires its taps: a station selects it and a blank tap
        // deselects. update re-runs whenever a state it reads changes, so reading mapStyle.value
        // there makes a style change redraw the markers. My-location shows only when location is
        // both enabled and permitted.
        AndroidView(
            factory = { context -> BikeMapView(context).apply { onStationClick = { if (it == null) deselectItem() else updateSelectedStation(it) } } },
            modifier = Modifier.fillMaxWidth().weight(1f).onSizeChanged(onWidthCalculated),
            update = { view ->
                mapStyle.value
                view.show(stations, userLocation.value, selectedStationId.value, isLocationEnabled && hasLocationPermission.value, stationIcon)
            }
        )
        if (selected != null) {
            // Shows the selected station's bikes and free docks; tapping the line deselects the
            // station.
            Text(stringResource(R.string.bike_selected, selected.name, selected.bikes, selected.freeDocks),
                Modifier.fillMaxWidth().clickable { deselectItem() }.padding(16.dp, 8.dp), fontWeight = FontWeight.Bold)
        }
        // With no stations, only this note shows above an empty list.
        if (stations.isEmpty()) Text(stringResource(R.string.bike_none), Modifier.padding(16.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Tapping a legend row selects that station through onItemSelected.
            items(stations) { station ->
                Text(stringResource(R.string.bike_legend_row, station.name, station.bikes, station.freeDocks, station.distance),
                    Modifier.fillMaxWidth().clickable { onItemSelected(station) }.padding(16.dp, 8.dp))
                Divider()
            }
        }
    }
}
