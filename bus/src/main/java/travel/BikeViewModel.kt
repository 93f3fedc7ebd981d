/*
 * Draws the trip-bus screen from a state that may still be null. It shows a top bar in the given
 * colour, then either a message or, once loaded, one tab per region with that region's lines
 * below. The chosen tab is kept here as an index. Each line row shows up to three page buttons,
 * one for each non-empty link.
 */
package travel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R

/** The trip-bus screen's content. */
object BikeViewModel {
    /**
     * The lines of [state] in a tab per region, the bar in [colors]' colour. A picked tab's region
     * name goes to [onPageSelected]; a tapped line opens its route, its buttons its pages (a page
     * the line has not is not shown).
     */
    @Composable
    fun Content(
        state: State<TripState?>,
        colors: State<Int>,
        onPageSelected: (String) -> Unit,
        openRoute: (Trip) -> Unit,
        openFirstLink: (Trip) -> Unit,
        openSecondLink: (Trip) -> Unit,
        openThirdLink: (Trip) -> Unit,
    ) {
        // The index into the loaded regions starts at the first tab and is not reset when new
        // regions arrive.
        var selected by remember { mutableIntStateOf(0) }
        Column(Modifier.fillMaxSize()) {
            TopAppBar(title = { Text(stringResource(R.string.trip_title)) }, backgroundColor = Color(colors.value))
            // Null and Loading both fall to the last branch and show the loading text.
            when (val current = state.value) {
                is TripState.Loaded -> {
                    // The tab row takes the same colour as the top bar.
                    ScrollableTabRow(selectedTabIndex = selected, backgroundColor = Color(colors.value)) {
                        current.regions.forEachIndexed { index, region ->
                            Tab(selected = index == selected, onClick = {
                                selected = index
                                onPageSelected(region.name)
                            }, text = { Text(region.name) })
                        }
                    }
                    LazyColumn {
                        // getOrNull guards a kept index past the end. If tab 3 was chosen and only
                        // two regions load, the list is empty instead of throwing. A tap on a row
                        // opens its route, and the link buttons inside it take their own taps.
                        items(current.regions.getOrNull(selected)?.trips.orEmpty()) { trip ->
                            Column(Modifier.fillMaxWidth().clickable { openRoute(trip) }.padding(16.dp, 8.dp)) {
                                Text(trip.name)
                                Text(trip.cities)
                                Row {
                                    LinkButton(trip.firstLink, R.string.trip_link_info) { openFirstLink(trip) }
                                    LinkButton(trip.secondLink, R.string.trip_link_ticket) { openSecondLink(trip) }
                                    LinkButton(trip.thirdLink, R.string.trip_link_timetable) { openThirdLink(trip) }
                                }
                            }
                            Divider()
                        }
                    }
                }
                TripState.Failed -> Text(stringResource(R.string.trip_load_failed), Modifier.padding(16.dp))
                else -> Text(stringResource(R.string.trip_loading), Modifier.padding(16.dp))
            }
        }
    }

    @Composable
    private fun LinkButton(link: String, label: Int, onClick: () -> Unit) {
        // An empty link string hides its button, so a line with two pages shows two buttons.
        if (link.isNotEmpty()) TextButton(onClick = onClick) { Text(stringResource(label)) }
    }
}
