/*
 * Shows the dialogs that sit over the route search and connects them to the view model and the
 * screen's callbacks. The route dialog and the city filter each appear only while their view-model
 * state is non-null. Closing either one goes back through the view model. Route buttons pass the
 * chosen route on to the callbacks. The filter keeps its checks locally and hands on the checked
 * positions only when OK is pressed.
 */
package components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.search.EmbraceBridge
import com.quatador.mobile.client.android.abu.bus.search.SearchViewModel
import favoritedata.FavoriteRoute

/**
 * What shows over the route search: the favourites' migration, started by [queryLocation] while
 * [outcome] is pending; the route dialog of [vm] (the route page [onClickItem], its timetable
 * [onClickMap], its map [onRequestTransitSearch]); the city filter sheet, whose checked cities go
 * to [onSelectFavorite].
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun SearchContent(
    outcome: EmbraceBridge.Outcome,
    onClickItem: (FavoriteRoute, Boolean) -> Unit,
    onClickMap: (FavoriteRoute, Boolean) -> Unit,
    onRequestTransitSearch: (FavoriteRoute, Boolean) -> Unit,
    vm: SearchViewModel,
    onClickOverall: () -> Unit,
    onClickSearchBar: (Boolean) -> Unit,
    queryLocation: () -> Unit,
    onSubmitSearch: () -> Unit,
    onSelectFavorite: (Set<Int>) -> Unit,
    onRequestReverseSearch: () -> Unit,
    onRequestFavoriteSearch: () -> Unit
) {
    // Keyed on outcome, so the effect runs again only when the outcome changes, not on every
    // recomposition, and it calls queryLocation only while the outcome is Pending.
    LaunchedEffect(outcome) {
        if (outcome == EmbraceBridge.Outcome.Pending) queryLocation()
    }
    val route by vm.dialogRoute.collectAsState()
    // A null route shows no dialog. The callbacks reach the dialog's buttons in this order:
    // onClickItem the route button, onClickMap the info button, onRequestTransitSearch the map
    // button.
    route?.let { RouteDialog(it, vm::dismissRouteDialog, onClickItem, onClickMap, onRequestTransitSearch) }
    val picker by vm.picker.collectAsState()
    // The picker state is split into the city names and the set of shown positions; a null state
    // shows no sheet.
    picker?.let { (names, shown) -> CityFilterSheet(names, shown, vm::closeRoutePicker, onSelectFavorite) }
}

@Composable
private fun RouteDialog(
    route: FavoriteRoute,
    onDismiss: () -> Unit,
    onRoute: (FavoriteRoute, Boolean) -> Unit,
    onInfo: (FavoriteRoute, Boolean) -> Unit,
    onMap: (FavoriteRoute, Boolean) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(route.route.routeName) },
        text = { Text(route.route.description) },
        buttons = {
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                // Each button first dismisses the dialog, then calls its action with the route and
                // true, so the dialog state is cleared before the action runs.
                listOf(R.string.route_search_dialog_route to onRoute, R.string.route_search_dialog_info to onInfo, R.string.route_search_dialog_map to onMap)
                    .forEach { (label, action) ->
                        TextButton(onClick = { onDismiss(); action(route, true) }) { Text(stringResource(label)) }
                    }
            }
        }
    )
}

/** The cities with a check for each one shown; OK hands on the positions checked. */
@Composable
private fun CityFilterSheet(names: List<String>, shown: Set<Int>, onDismiss: () -> Unit, onSave: (Set<Int>) -> Unit) {
    // Keyed on names and shown, so a new picker state resets the checks; until then every toggle
    // stays local to the sheet.
    var checked by remember(names, shown) { mutableStateOf(shown) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.city_filter_title)) },
        text = {
            Column {
                names.forEachIndexed { index, name ->
                    val toggle = { checked = if (index in checked) checked - index else checked + index }
                    // The row click and the checkbox both run the same toggle, so either flips the
                    // position once.
                    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = index in checked, onCheckedChange = { toggle() })
                        Text(name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(checked) }) { Text(stringResource(R.string.city_filter_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.city_filter_cancel)) } }
    )
}
