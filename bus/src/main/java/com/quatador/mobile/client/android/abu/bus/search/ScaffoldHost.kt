/*
 * Builds the search screen as a Material Scaffold whose top bar and body share one NavController
 * created here. Breadcrumbs, input text and the search outcome are Compose state owned by the
 * caller, so reading their values recomposes this UI. The body stacks a navigation graph, a search
 * bar and a results panel in a top-start Box, with each callback bound to a handler built from the
 * activity. One back-press action serves both system back and the graph's account-validation
 * failure exit.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.compose.rememberNavController
import components.SearchBar
import components.SearchContent

/**
 * Keeps State references rather than snapshots, so Content reads current values at each
 * composition.
 */
internal class ScaffoldHost(
    private val breadcrumbs: State<Breadcrumbs>,
    private val activity: RouteSearchComposeActivity,
    private val input: MutableState<TextFieldValue>,
    private val outcome: State<EmbraceBridge.Outcome>,
) {

    @Composable
    fun Content() {
        // Remembered across recompositions, so the top bar, back handling, graph and query effect
        // all drive one back stack.
        val controller = rememberNavController()
        Scaffold(topBar = {
            SearchTopBar(breadcrumbs, activity, input, controller)
        }, content = { paddingValues: PaddingValues ->
            Box(contentAlignment = Alignment.TopStart) {
                // Created anew on each recomposition, not remembered, and passed to both
                // BackHandler and onAccountValidateFailureExit, so both paths take the same
                // action.
                val backHandler = BackPressAction(activity, controller, breadcrumbs, input)
                BackHandler(onBack = backHandler)
                NavGraph(
                    controller = controller,
                    onRouteClick = FavoriteRouteClickHandler(activity),
                    onAddRoute = FavoriteRouteSortHandler(activity),
                    onRemoveRoute = FavoriteRouteLongClickHandler(activity),
                    onEdit = FavoriteIconClickHandler2(activity),
                    onBackPage = HideKeyboardHandler(activity),
                    onReferenceAccountValidate = AccountValidateEventHandler(activity),
                    onSelectLocation = SelectCityHandler(activity),
                    cleanRouteHistory = CleanHistoryHandler(activity),
                    onHistoryRouteClick = RouteClickHandler(activity),
                    removeRouteFromHistory = RouteLongClickHandler(activity),
                    onModifyReferenceNumberRouteFromHistory = FavoriteIconClickHandler(activity),
                    onAccountValidateFailureExit = backHandler
                )
                // Restarts whenever input.value changes: the running coroutine is cancelled and a
                // new effect runs with the latest text and the same controller.
                LaunchedEffect(key1 = input.value) {
                    val effect = RouteSearchInitialQueryEffect(activity, controller, input)
                    effect.invoke()
                }
                // Drawn after NavGraph in the same Box, so it layers above the graph;
                // recentSearches collects the view model's history as state and recomposes on each
                // new value.
                SearchBar(
                    breadcrumbs = breadcrumbs.value,
                    init = "1",
                    isCompact = RouteSearchComposeActivity.isCompact(activity),
                    recentSearches = RouteSearchComposeActivity.getViewModelOf(activity).history().collectAsState().value,
                    onSelectCity = RouteSearchSelectCityHandler(activity),
                    onSwitch = SwitchKeyboardHandler(activity),
                    valueSupplier = remember { InputValueSupplier(input) },
                    onHeightChange = FloatValueListener(activity),
                    onInputChange = SearchInputChangeHandler(activity, controller, input),
                    size = RouteSearchComposeActivity.getPickerHeightDp(activity)
                )
                // Reads outcome.value, so it recomposes when the outcome changes, and as the last
                // child it is drawn on top.
                SearchContent(
                    outcome = outcome.value,
                    onClickItem = DialogRouteDetailHandler(activity),
                    onClickMap = DialogRouteInfoHandler(activity),
                    onRequestTransitSearch = DialogRouteMapHandler(activity),
                    vm = RouteSearchComposeActivity.getViewModelOf(activity),
                    onClickOverall = ClearInputHandler(activity),
                    onClickSearchBar = SearchFocusHandler(activity),
                    queryLocation = RemoteSearchSubmitHandler(activity),
                    onSubmitSearch = RouteSearchRefreshHandler(activity),
                    onSelectFavorite = SelectionChangeHandler(activity),
                    onRequestReverseSearch = ClearSearchHandler(activity),
                    onRequestFavoriteSearch = ResetSearchHandler(activity)
                )
            }
        })
    }
}
