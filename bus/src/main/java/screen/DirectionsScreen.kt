/*
 * Builds the trip planner in Compose on top of the activity's DirectionsViewModel. It reads the
 * view model's plan state, device location and destination. Each endpoint comes from its
 * AutocompleteHolder when a place was picked and from those flows otherwise, and plan is called
 * only when both ends are known. Endpoint launches the place search and the map picker and writes
 * their results into the holder. Each loaded plan then offers its routes, a map screen and the
 * outside-app link.
 */
package screen

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import autocomplete.AutocompleteHolder
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsActivity
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsMapActivity
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel.PlanState
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerActivity
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchActivity
import model.BusRoute
import permission.LocationPermissions
import tracking.TrackingEvent
import java.util.Date
import java.util.Locale

/**
 * The trip planner: the start (the device's position when none is picked) and the end (the stop
 * handed in when none is picked), each picked by name or on the map; the departure time; the bus
 * plans found, each with its steps, the routes it rides ([onRoute]), its map and a link to an
 * outside map app ([onTransitLink], with NaN for an endpoint that has none).
 */
@Composable
fun DirectionsScreen(
    startHolder: AutocompleteHolder,
    endHolder: AutocompleteHolder,
    timeMillis: Long,
    trackingEvent: TrackingEvent,
    onTransitLink: (Double, Double, Double, Double) -> Unit,
    onRoute: (BusRoute) -> Unit,
) {
    // The composition's context must be a ComponentActivity itself; a wrapped context fails this
    // cast with ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    // Scoping to the activity gives every recomposition the same view model, so the plan state
    // lasts across recomposition and configuration changes.
    val viewModel = remember { ViewModelProvider(activity, DirectionsViewModel.Factory())[DirectionsViewModel::class.java] }
    val state by viewModel.state.collectAsState()
    val location by viewModel.location.collectAsState()
    val destination by viewModel.destination.collectAsState()
    // here only centres the search and the picker. It falls back to the default location so they
    // always get a centre, while start stays null until a fix arrives.
    val here = (location ?: LocationPermissions.defaultLocation()).let { LatLng(it.latitude, it.longitude) }
    // A picked place wins over the live location; with neither, start is null and the search
    // button is disabled.
    val start = startHolder.place?.latLng ?: location?.let { LatLng(it.latitude, it.longitude) }
    val end = endHolder.place?.latLng ?: destination?.let { LatLng(it.latitude, it.longitude) }
    // The label reads "here" even before any location is known, so it can show while start is
    // still null.
    val startName = startHolder.place?.name ?: stringResource(R.string.directions_here)
    val endName = endHolder.place?.name ?: destination?.stopName ?: stringResource(R.string.directions_pick)

    Column(Modifier.fillMaxWidth()) {
        Endpoint(R.string.directions_from, R.string.directions_from_map, startName, startHolder, here)
        Endpoint(R.string.directions_to, R.string.directions_to_map, endName, endHolder, here)
        // The date and the time come from DirectionsActivity's shared formatters, both applied to
        // the same timeMillis.
        Text(
            stringResource(R.string.directions_leave_at, DirectionsActivity.dateFormat.format(Date(timeMillis)),
                DirectionsActivity.timeFormat.format(Date(timeMillis))),
            Modifier.padding(horizontal = 16.dp),
        )
        // The null check repeats inside onClick so that start and end smart-cast to LatLng;
        // enabled keeps the button inert in the same case.
        Button(
            onClick = { if (start != null && end != null) viewModel.plan(start, end, timeMillis) },
            enabled = start != null && end != null,
            modifier = Modifier.padding(16.dp),
        ) {
            Text(stringResource(R.string.directions_search))
        }
        // Idle shows nothing below the button. A Loaded state with no plans shows the none message
        // instead of an empty list.
        when (val current = state) {
            is PlanState.Idle -> Unit
            is PlanState.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
            is PlanState.Failed -> Text(stringResource(R.string.directions_failed), Modifier.padding(16.dp))
            is PlanState.Loaded -> if (current.plans.isEmpty()) {
                Text(stringResource(R.string.directions_none), Modifier.padding(16.dp))
            } else {
                // Only this list scrolls; the Column holding the endpoint rows has no scroll
                // modifier.
                LazyColumn {
                    items(current.plans) { plan ->
                        Card(Modifier.fillMaxWidth().padding(8.dp)) {
                            Column(Modifier.padding(8.dp)) {
                                Text(plan.summary)
                                plan.steps.forEach { Text(it) }
                                Row {
                                    // Adds one button for each route the plan rides, and onRoute
                                    // hands that BusRoute back to the caller.
                                    plan.routes.forEach { route ->
                                        TextButton(onClick = { onRoute(route) }) {
                                            Text(stringResource(R.string.directions_route, route.routeName))
                                        }
                                    }
                                    // The map screen gets the plan's elements as extras built by
                                    // DirectionsMapActivity.createArguments.
                                    TextButton(onClick = {
                                        activity.startActivity(Intent(activity, DirectionsMapActivity::class.java)
                                            .putExtras(DirectionsMapActivity.createArguments(plan.elements)))
                                    }) {
                                        Text(stringResource(R.string.directions_map))
                                    }
                                    // The link uses the endpoints shown at click time, which can
                                    // differ from those the plan was searched with if a new place
                                    // was picked since. A null endpoint is passed as NaN.
                                    TextButton(onClick = {
                                        onTransitLink(start?.latitude ?: Double.NaN, start?.longitude ?: Double.NaN,
                                            end?.latitude ?: Double.NaN, end?.longitude ?: Double.NaN)
                                    }) {
                                        Text(stringResource(R.string.directions_transit_link))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One end of the trip: its name, picked by name (the place search) or on the map (the place picker). */
@Composable
private fun Endpoint(label: Int, mapLabel: Int, name: String, holder: AutocompleteHolder, here: LatLng) {
    // A cancelled search returns null and leaves the holder's place as it was.
    val search = rememberLauncherForActivityResult(PlaceSearchActivity.PlaceSearchResultContract()) { place ->
        place?.let { holder.place = it }
    }
    // A named place is stored as it is. A bare map point becomes a GossipPlace named after its
    // coordinates, to five decimals in Locale.US. For example, 12.3456789, 45.6789012 shows as
    // 12.34568, 45.67890, with a dot whatever the device locale.
    val picker = rememberLauncherForActivityResult(PlacePickerActivity.PlaceResultContract()) { result ->
        when (result) {
            is PlacePickerActivity.PlacePickerResult.PlaceResult -> holder.place = result.result
            is PlacePickerActivity.PlacePickerResult.LatLngResult -> holder.place = GossipPlace(
                "", String.format(Locale.US, "%.5f, %.5f", result.result.latitude, result.result.longitude), result.result, "")
            // null means the picker closed without a result, so the holder is left untouched.
            null -> Unit
        }
    }
    // Tapping the label opens the name search centred on the current pick or on here; the trailing
    // button opens the map picker.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(
            stringResource(label) + " " + name,
            Modifier.weight(1f).clickable { search.launch(holder.place?.latLng ?: here) }.padding(vertical = 12.dp),
        )
        TextButton(onClick = {
            val center = holder.place?.latLng ?: here
            picker.launch(PlacePickerActivity.ContractInput(Place.builder().setId("").setLatLng(center).build(), false))
        }) {
            Text(stringResource(mapLabel))
        }
    }
}
