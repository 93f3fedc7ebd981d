/*
 * Shows the airport buses in Compose as a scrollable tab row, one tab per airport, with the
 * selected airport's routes listed below as tappable rows. The selected tab is remembered state.
 * It is seeded once from the pinned index, so later changes to that index do not move it. Each tab
 * tap updates that state and sends the index back through the pin callback. Nothing renders until
 * the state has loaded.
 */
package screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.airportbus.AirportBusViewModel.AirportBusState
import model.BusRoute

/**
 * The airport buses: a tab per airport, starting on [unpin] (the tab last picked), listing the
 * routes that serve it. A picked tab goes to [onPinChange], a tapped route to [onRouteSelect].
 */
@Composable
fun AirportBusScreen(
    state: AirportBusState?,
    unpin: Int,
    onPinChange: (Int) -> Unit,
    onRouteSelect: (BusRoute) -> Unit
) {
    // A null state draws nothing at all, not even the tab row.
    state ?: return
    // The index is clamped so a stale pin still names a tab: with 3 airports a pin of 5 opens tab
    // 2. With no airports, coerceAtLeast lifts the upper bound from -1 to 0, so coerceIn gets a
    // valid range and the index is 0.
    var selected by remember { mutableIntStateOf(unpin.coerceIn(0, (state.airports.size - 1).coerceAtLeast(0))) }
    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = selected) {
            state.airports.forEachIndexed { index, airport ->
                Tab(selected = index == selected, onClick = {
                    selected = index
                    onPinChange(index)
                }, text = { Text(airport.name) })
            }
        }
        // getOrNull covers an empty airport list, where index 0 has no airport, and gives no
        // routes instead of throwing.
        val routes = state.airports.getOrNull(selected)?.routes.orEmpty()
        if (routes.isEmpty()) {
            // The empty message sits above the list, which is still composed but holds no rows.
            Text(stringResource(R.string.airport_bus_empty), Modifier.padding(16.dp))
        }
        LazyColumn {
            items(routes) { route ->
                Column(Modifier.fillMaxWidth().clickable { onRouteSelect(route) }.padding(16.dp)) {
                    Text(route.routeName)
                    Text(route.description)
                }
                Divider()
            }
        }
    }
}
