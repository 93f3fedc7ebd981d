/*
 * Compose UI of the route search. RouteSearchScreen takes the activity from LocalContext and keeps
 * the typed text in remembered state that feeds back to the caller. It derives the breadcrumb mode
 * and the migration outcome and hands them to a ScaffoldHost built once per activity. NavGraph
 * draws the two destinations from the view model's route state, history and sheet height, calling
 * the given handler for each action. header, Note and RouteRow are the list pieces the
 * destinations share.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.account.usecase.ValidateAccountUseCase
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.model.Key
import data.RouteItem
import database.BusDatabaseHelper
import favoritedata.FavoriteRoute
import filter.RouteFilter
import icons.EditIcon
import tracking.TrackingEvent
import tracking.TrackingScreen

/**
 * The Compose route search, built by [ScaffoldHost] over the activity that hosts it: its handlers
 * call the activity, which holds the callbacks given here. [uiState] chooses the bus keypad or the
 * system keyboard; the text typed goes back through [onSearchTextChange].
 */
@Composable
@Suppress("UNUSED_PARAMETER")
internal fun RouteSearchScreen(
    uiState: RouteSearchUiState,
    routesState: SearchViewModel.RoutesState,
    searchText: TextFieldValue,
    onSearchTextChange: (TextFieldValue) -> Unit,
    routeNames: Array<String>,
    sheetPeekHeight: Int,
    pickerHeightDp: Int,
    searchFeatureEnabled: Boolean,
    migrationHelper: MigrationActivity.MigrationResultObserver,
    screen: TrackingEvent,
    analyticsPage: TrackingScreen,
    keyboardVisible: Boolean,
    onKeyboardVisibleChange: (Boolean) -> Unit,
    onSearchKey: (String, Key.Action) -> Unit,
    onSwitchKeyboard: () -> Unit,
    onSwitchKeyboardClick: () -> Unit,
    onKeyboardIconClick: () -> Unit,
    onSearchResultClick: () -> Unit,
    onShowSheet: () -> Unit,
    onHideSheet: () -> Unit,
    onRoutesSelected: (Array<String>, BooleanArray) -> Unit,
    onFilterSelected: (RouteFilter.Option) -> Unit,
    onNavigateBack: (NavController) -> Unit,
    onNavigateToResults: (NavController) -> Unit,
    onRouteUpdated: (RouteItem) -> Unit,
    onRouteSelectionChange: (RouteItem, Boolean) -> Unit,
    onItemSelected: (RouteItem) -> Unit,
    onItemToggled: (RouteItem, Boolean) -> Unit,
    onPageSelected: (Int) -> Unit,
    onRoutesChanged: () -> Unit,
    onOpenRoutePage: (RouteItem, Boolean) -> Unit,
    onOpenRouteDetail: (RouteItem, Boolean) -> Unit,
    onOpenRouteList: (RouteItem, Boolean) -> Unit,
    onFavoriteIndexChange: (RouteItem, Int) -> Unit,
    onSearchResultRouteClick: (RouteItem) -> Unit,
) {
    // This must be composed inside RouteSearchComposeActivity; the cast throws for any other
    // context.
    val activity = LocalContext.current as RouteSearchComposeActivity
    // Seeded once from searchText; remember has no key, so later changes to the parameter do not
    // reach it.
    val input = remember { mutableStateOf(searchText) }
    // Restarts on every change of the text, so the caller sees each edit, including the first
    // value on entry.
    LaunchedEffect(input.value) { onSearchTextChange(input.value) }
    // Idle when the search feature is off or the keypad is chosen, Editing otherwise;
    // rememberUpdatedState lets the host, which is built only once, still read the latest mode.
    val breadcrumbs = rememberUpdatedState(if (!searchFeatureEnabled || uiState.isKeypad) Breadcrumbs.Idle else Breadcrumbs.Editing)
    // Collected as state so that the screen recomposes when the migration's result arrives.
    val outcome = activity.viewModel.migration.collectAsState()
    // the favourite routes read again each time the screen comes back (a route starred on its page, an order saved in the sort)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onRoutesChanged() }
    // Keyed on the activity, so the host and the state objects it holds are made once and kept
    // across recompositions.
    remember(activity) { ScaffoldHost(breadcrumbs, activity, input, outcome) }.Content()
}

/**
 * Runs when the search text changes: an empty text leaves the results for the favourites.
 */
internal class RouteSearchInitialQueryEffect(
    private val activity: RouteSearchComposeActivity,
    private val navController: NavHostController,
    private val searchText: MutableState<TextFieldValue>
) {
    fun invoke() {
        // Only an empty text acts; any other text leaves the page as it is.
        if (searchText.value.text.isEmpty()) forwardBackIfNotRoot(activity, navController)
    }
}

/**
 * The search's two pages: the favourite routes (Home: tap opens, long press removes, the edit
 * button opens the route dialog, Sort orders them) and the results (Results: the routes found, or
 * with no text the history; tap opens, long press removes from the history or opens the route
 * dialog, the star adds or removes the favourite; the city filter and the search's way). Home
 * checks the account once shown; [onAccountValidateFailureExit] is the screen's back action.
 */
@Composable
internal fun NavGraph(
    controller: NavHostController,
    onRouteClick: (FavoriteRoute) -> Unit,
    onAddRoute: (Int) -> Unit,
    onRemoveRoute: (FavoriteRoute) -> Unit,
    onEdit: (FavoriteRoute, Int) -> Unit,
    onBackPage: () -> Unit,
    onReferenceAccountValidate: (ValidateAccountUseCase.Event) -> Unit,
    onSelectLocation: () -> Unit,
    cleanRouteHistory: () -> Unit,
    onHistoryRouteClick: (FavoriteRoute, Boolean) -> Unit,
    removeRouteFromHistory: (FavoriteRoute, Boolean) -> Unit,
    onModifyReferenceNumberRouteFromHistory: (FavoriteRoute) -> Unit,
    onAccountValidateFailureExit: () -> Unit
) {
    val context = LocalContext.current
    // The same view model the activity holds, reached through the activity.
    val vm = RouteSearchComposeActivity.getViewModelOf(context as RouteSearchComposeActivity)
    // Each collectAsState redraws the graph when its flow emits.
    val state by vm.routesState.collectAsState()
    val history by vm.history().collectAsState()
    val sheetHeight by vm.sheetHeight.collectAsState()
    // Bottom padding equal to the sheet's height in pixels, converted to dp, so the last rows
    // scroll clear of the sheet; with no height yet there is no padding, and 300 px at density 2
    // gives 150 dp.
    val bottom = PaddingValues(bottom = with(LocalDensity.current) { (sheetHeight ?: 0f).toDp() })
    // Home is the start page; nothing in this graph navigates, so the move to Results is left to
    // the handlers.
    NavHost(controller, startDestination = SearchRoute.Home.route) {
        composable(SearchRoute.Home.route) {
            // Keyed on Unit, so the account check runs once each time Home enters the composition,
            // not on recomposition; the use case is built and invoked inside the effect, and its
            // result goes to the caller.
            LaunchedEffect(Unit) { onReferenceAccountValidate(ValidateAccountUseCase(context)()) }
            val title = stringResource(R.string.route_search_favorites)
            val empty = stringResource(R.string.route_search_favorites_empty)
            LazyColumn(contentPadding = bottom) {
                header(title) {
                    // Sort passes the favourite group's id to onAddRoute.
                    TextButton(onClick = { onAddRoute(BusDatabaseHelper.FAVORITE_GROUP_ID) }) { Text(stringResource(R.string.route_search_sort)) }
                }
                // The note sits below the header, and the list under it is then empty.
                if (state.favorites.isEmpty()) item { Note(empty) }
                itemsIndexed(state.favorites) { index, route ->
                    RouteRow(route, { onRouteClick(route) }, { onRemoveRoute(route) }) {
                        // The index passed to onEdit is the route's position in state.favorites.
                        IconButton(onClick = { onEdit(route, index) }) { Icon(EditIcon, stringResource(R.string.route_search_edit)) }
                    }
                }
            }
        }
        composable(SearchRoute.Results.route) {
            // onBackPage runs when Results leaves the composition, whether by back or by
            // navigating elsewhere.
            DisposableEffect(Unit) { onDispose(onBackPage) }
            // Labels are taken by the enum's ordinal, so the array must list one label per
            // RouteFilter.Option in declaration order.
            val modes = stringArrayResource(R.array.route_search_modes)
            val historyTitle = stringResource(R.string.route_search_history)
            LazyColumn(contentPadding = bottom) {
                item {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        TextButton(onClick = onSelectLocation) { Text(stringResource(R.string.route_search_cities)) }
                        RouteFilter.Option.values().forEachIndexed { index, option ->
                            TextButton(onClick = { vm.selectFilter(option) }, enabled = state.mode != option.action) { Text(modes[index]) }
                        }
                    }
                }
                // An empty query shows the history in place of results.
                val isHistory = state.query.isEmpty()
                // Results are cut to SearchViewModel.PAGE until expanded; for example, with PAGE
                // at 10, 25 results show 10 plus the more button.
                val routes = when {
                    isHistory -> history
                    state.expanded -> state.results
                    else -> state.results.take(SearchViewModel.PAGE)
                }
                // Only the history has a title and a clean button; search results start straight
                // after the filters.
                if (isHistory) {
                    header(historyTitle) {
                        TextButton(onClick = cleanRouteHistory) { Text(stringResource(R.string.route_search_history_clean)) }
                    }
                }
                // The message tells an empty history apart from a search with no matches.
                if (routes.isEmpty()) {
                    item { Note(stringResource(if (isHistory) R.string.route_search_history_empty else R.string.route_search_results_empty)) }
                }
                itemsIndexed(routes) { _, route ->
                    RouteRow(route, { onHistoryRouteClick(route, isHistory) }, { removeRouteFromHistory(route, isHistory) }) {
                        TextButton(onClick = { onModifyReferenceNumberRouteFromHistory(route) }) {
                            // The star reflects the route's favourite flag; its tap goes to
                            // onModifyReferenceNumberRouteFromHistory.
                            Text(if (route.isFavorite) "★" else "☆", Modifier.padding(4.dp), color = MaterialTheme.colors.secondary)
                        }
                    }
                }
                // Shown only for search results that were cut; once expanded, both lists have the
                // same size and the button goes away.
                if (routes.size < state.results.size && !isHistory) {
                    item { TextButton(onClick = vm::expandRoutes) { Text(stringResource(R.string.route_search_more)) } }
                }
            }
        }
    }
    // The screen's back action, handed here as the exit, is registered after the NavHost's own pop
    // so that it comes first: it resets a keyboard search before it pops.
    BackHandler(onBack = onAccountValidateFailureExit)
}

/**
 * A list item with a bold title filling the row and the action at its end.
 */
private fun LazyListScope.header(title: String, action: @Composable () -> Unit) = item {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        action()
    }
}

@Composable
private fun Note(text: String) = Text(text, Modifier.padding(16.dp))

@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun RouteRow(route: FavoriteRoute, onClick: () -> Unit, onLongClick: () -> Unit, action: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            // The name sits above the description, both taken from the favourite's inner route.
            Text(route.route.routeName, style = MaterialTheme.typography.subtitle1)
            Text(route.route.description, style = MaterialTheme.typography.body2)
        }
        action()
    }
}
