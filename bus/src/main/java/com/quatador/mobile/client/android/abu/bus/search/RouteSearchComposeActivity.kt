/*
 * Runs the bus route search screen in Compose. The activity keeps a flow of UI state for the
 * search sheet and passes it, with the view model's route state, to RouteSearchScreen. It also
 * hands that screen callbacks that turn user actions into view model calls, tracking events and
 * page launches. While the sheet is visible, a keyboard height listener resizes it through the
 * view model. Route keys from CityList are kept only when the bus database also has them; the
 * route picker marks each one selected unless preferences hide it, and the picker's answer is
 * saved back as a comma-separated string. onCreate must run before the navigation handlers or
 * onDestroy, since it creates the page launcher they use.
 */
package com.quatador.mobile.client.android.abu.bus.search

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavController
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.model.Key
import base.BaseActivity
import config.RemoteConfig
import data.RouteItem
import database.BusDatabaseHelper
import display.UnitsUtils
import util.dimenPx as dimensionPixelSize
import util.yi13nSendScreenView
import filter.RouteFilter
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet
import kotlinx.coroutines.flow.MutableStateFlow
import resources.R
import screens.ComposeScreen
import support.Breadcrumbs
import support.PageLauncher
import keyboardheight.KeyboardHeightProvider
import theme.AppTheme
import tracking.TrackingEvent
import tracking.TrackingScreen
import common.BusPreferences
import android.view.inputmethod.InputMethodManager
import com.quatador.mobile.client.android.abu.bus.R as AppR
import com.quatador.mobile.client.android.abu.bus.core.account.usecase.ValidateAccountUseCase
import favoritedata.FavoriteRoute
import util.showMessage
import util.yi13nSend
import common.Features
import common.CityList

class RouteSearchComposeActivity : BaseActivity() {
    /**
     * Set once in onCreate; it keeps the keyboard height provider alive for as long as the
     * activity lives.
     */
    private var keyboardObserver: KeyboardHeightProvider? = null

    /**
     * A plain field, not Compose state: RouteSearchScreen reads it at composition and writes it
     * back through onKeyboardVisibleChange or forwardSetKeyboardVisible.
     */
    private var keyboardVisible: Boolean = false

    private lateinit var pageLauncher: PageLauncher

    /**
     * The single source of sheet state, shared by the keyboard listener, the click handlers and
     * the composable. It starts as Initial(true), and forwardResetState puts it back there.
     */
    val uiState: MutableStateFlow<RouteSearchUiState> = MutableStateFlow(RouteSearchUiState.Initial(true))

    internal val screen: TrackingEvent = TrackingEvent.RouteSearch

    internal val analyticsPage: TrackingScreen = TrackingScreen.BusRouteSearch

    /**
     * Built as a field initializer with this activity. When migration reports a result, the view
     * model is told through onMigrationFinished.
     */
    internal val migrationHelper: MigrationActivity.MigrationResultObserver = MigrationActivity.MigrationResultObserver(this) { viewModel.onMigrationFinished() }

    private val pickerHeightDp = 48

    /**
     * Read once, when the activity is constructed. The same value goes to the view model factory
     * and to the screen, so the two always agree.
     */
    private val searchFeatureEnabled: Boolean = Features.isSearchEnabled()

    internal val viewModel: SearchViewModel by viewModels { SearchViewModel.Factory(searchFeatureEnabled) }

    private val searchTracker: Breadcrumbs = Breadcrumbs(screen)

    /**
     * Computed on first access and then cached. The database helper is closed by use when the
     * block ends, even if getRoutes throws. CityList's order is kept, and keys the database lacks
     * are dropped.
     */
    internal val routeNames: Array<String> by lazy {
        val myDbHelper = BusDatabaseHelper.openDatabase(this)
        val strings = mutableListOf<String>()
        val allRoutes = CityList.getRouteKeys()
        myDbHelper.use {
            val routes = BusDatabaseHelper.getRoutes(myDbHelper)
            strings.addAll(allRoutes.filter { routes.containsKey(it) })
        }
        strings.toTypedArray()
    }

    /**
     * Resets the saved route filter when it excludes every known route.
     */
    private fun clearInvalidSelections() {
        // The filter is reset only when the two values compare equal with ==. A partial exclusion
        // leaves the stored filter as it is.
        val launcher = BusPreferences(this)
        val allRoutes = CityList.getRouteKeys()
        val selectedRoutes = launcher.hiddenCityCodes
        if (allRoutes == selectedRoutes) launcher.routeFilter = ""
    }

    private fun saveSelectedRoutes(allRoutes: kotlin.Array<String>, selectedIndexes: BooleanArray) {
        // The flags mark selected routes, so the routes kept here are the unselected ones.
        // Example: allRoutes A,B,C with flags true,false,false gives "B,C". All selected gives an
        // empty string. selectedIndexes needs at least as many entries as allRoutes, or indexing
        // it throws.
        val result = allRoutes.indices.filter { index ->
            !selectedIndexes[index]
        }.joinToString(",") { allRoutes[it] }
        val launcher = BusPreferences(this)
        launcher.routeFilter = result
        // The string goes both to preferences and to the database helper, so stored and live
        // filters match.
        BusDatabaseHelper.setRouteFilter(result)
    }

    /**
     * Builds the picker's input from the same filtered key list as routeNames, but reads the
     * database again on every call rather than using the cache.
     */
    private fun loadSearchResults(context: Context): Pair<ImmutableList<String>, ImmutableSet<Int>> {
        val myDbHelper = BusDatabaseHelper.openDatabase(context)
        val strings = mutableListOf<String>()
        val allRoutes = CityList.getRouteKeys()
        val excludedRoutes = BusPreferences(context).hiddenCityCodes.toSet()
        myDbHelper.use {
            val routes = BusDatabaseHelper.getRoutes(myDbHelper)
            strings.addAll(allRoutes.filter { routes.containsKey(it) })
        }
        val resultStrings = strings.map {
            CityList.getRouteLabel(it)
        }
        // An index counts as selected when its route key is not one of the keys in the stored
        // exclusion list. Indexes follow the order of strings, which matches the labels in resultStrings.
        val selectedIndexes = mutableSetOf<Int>().apply {
            strings.forEachIndexed { index, value ->
                if (!excludedRoutes.contains(value)) add(index)
            }
        }
        return Pair(resultStrings.toImmutableList(), selectedIndexes.toImmutableSet())
    }

    private fun getSheetPeekHeight(): Int {
        val value = viewModel.sheetHeight.value
        // A null sheet height counts as 0, so the sheet never falls below the minimum dimension.
        // Example: null and a 200 px minimum give 200.
        return Math.max(value?.toInt() ?: 0, dimensionPixelSize(R.dimen.route_search_sheet_min_height, this))
    }

    private fun onKeyboardIconClick() {
        searchTracker.trackRoutePickerOpened("keyboard_icon")
        viewModel.showRoutePicker(loadSearchResults(this))
    }

    private fun switchKeyboard(): Unit {
        searchTracker.trackKeyboardSwitched()
        // keyboardSwitched is applied to whatever state is current, so the result depends on
        // whether the sheet is initial or visible.
        uiState.value = uiState.value.keyboardSwitched()
    }

    private fun showSheet() {
        uiState.value = uiState.value.shown()
    }

    private fun hideSheet() {
        uiState.value = uiState.value.hidden()
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the content is set, so the first picker load already sees the reset filter.
        clearInvalidSelections()
        pageLauncher = PageLauncher(this)
        val view = findViewById<View>(android.R.id.content)
        val listener = object : KeyboardHeightProvider.Listener {
            override fun onKeyboardChanged(visible: Boolean, height: Int) {
                val uiStateValue = uiState.value
                // Keyboard changes are ignored unless the sheet is visible.
                if (uiStateValue !is RouteSearchUiState.Visible) return
                uiStateValue.also {
                    // The bar height of 56 dp is taken off first. When the keyboard is hidden, the
                    // 48 dp picker row is also taken off. Example at 3x density: height 900 px
                    // gives 732 px with the keyboard shown and 588 px with it hidden.
                    val adjustedHeight = height - UnitsUtils.dpToPx(56)
                    viewModel.updateSheetHeight(
                        if (!visible) {
                            adjustedHeight - UnitsUtils.dpToPx(pickerHeightDp)
                        } else {
                            adjustedHeight
                        }
                    )
                    // Once the keyboard is up, the field's focus flag is dropped through
                    // clearSearchFocus.
                    if (visible && it.isSearchFocused) clearSearchFocus()
                }
            }
        }
        keyboardObserver = KeyboardHeightProvider(this, view, listener)
        setContent {
            // Kept by remember, so it lasts across recompositions but starts empty again when the
            // activity is recreated.
            var searchText by remember { mutableStateOf(TextFieldValue("")) }
            val state by uiState.collectAsState()
            val routesState by viewModel.routesState.collectAsState()
            AppTheme {
                RouteSearchScreen(
                    uiState = state,
                    routesState = routesState,
                    searchText = searchText,
                    onSearchTextChange = { searchText = it },
                    routeNames = routeNames,
                    sheetPeekHeight = getSheetPeekHeight(),
                    pickerHeightDp = pickerHeightDp,
                    searchFeatureEnabled = searchFeatureEnabled,
                    migrationHelper = migrationHelper,
                    screen = screen,
                    analyticsPage = analyticsPage,
                    keyboardVisible = keyboardVisible,
                    onKeyboardVisibleChange = { keyboardVisible = it },
                    onSearchKey = ::handleSearchKey,
                    onSwitchKeyboard = ::switchKeyboard,
                    onSwitchKeyboardClick = ::onSwitchKeyboard,
                    onKeyboardIconClick = ::onKeyboardIconClick,
                    onSearchResultClick = ::onSearchResultClick,
                    onShowSheet = ::showSheet,
                    onHideSheet = ::hideSheet,
                    onRoutesSelected = ::saveSelectedRoutes,
                    onFilterSelected = ::onFilterSelected,
                    onNavigateBack = ::popToHome,
                    onNavigateToResults = ::navigateToResults,
                    onRouteUpdated = ::updateRoute,
                    onRouteSelectionChange = ::setRouteSelection,
                    onItemSelected = ::onItemSelected,
                    onItemToggled = ::onItemToggled,
                    onPageSelected = ::openPageByIndex,
                    onRoutesChanged = ::onRoutesChanged,
                    onOpenRoutePage = ::pushRoutePage,
                    onOpenRouteDetail = ::pushRouteDetail,
                    onOpenRouteList = ::pushRouteList,
                    onFavoriteIndexChange = ::updateFavoriteIndex,
                    onSearchResultRouteClick = ::pushRouteFromSearch,
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // pageLauncher is lateinit and set in onCreate, so this relies on onCreate having run.
        pageLauncher.release()
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // Key code 4 is Android's back key. Its down event is consumed here so that back acts only
        // once, on key up.
        return if (keyCode != 4) {
            super.onKeyDown(keyCode, keyEvent)
        } else true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != 4) {
            return super.onKeyUp(keyCode, event)
        }
        // Sends back through the dispatcher, so registered back callbacks handle it before the
        // default behaviour.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onPause() {
        // Focus is dropped before the activity pauses, so the sheet state no longer shows a
        // focused field.
        clearSearchFocus()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(analyticsPage) {
            setScreen(this@RouteSearchComposeActivity.screen)
        }
    }

    /**
     * Drops the search field's focus while the sheet is shown.
     */
    fun clearSearchFocus() {
        // Changes state only when it equals Visible(true); any other state, including Initial, is
        // left alone.
        if (uiState.value.equals(RouteSearchUiState.Visible(true))) {
            uiState.value = RouteSearchUiState.Visible(isSearchFocused = false)
        }
    }

    /**
     * User typed a character into the query box
     * @param query the contents of the searchbox
     * @param tag the action the key was entered with
     */
    private fun handleSearchKey(query: kotlin.String, tag: Key.Action): Unit {
        val searchType = Key.SearchType(query, tag)
        // Empty text clears the results whatever the action was. Actions other than the four
        // search kinds do nothing.
        if (searchType.text.isEmpty())
            viewModel.clearSearch()
        else {
            when (searchType.searchType) {
                Key.Action.SearchKeyword ->
                    viewModel.searchKeyword(searchType.text)
                Key.Action.SearchSuffix ->
                    viewModel.searchSuffix(searchType.text)
                Key.Action.SearchPrefix ->
                    viewModel.searchPrefix(searchType.text)
                Key.Action.SearchCategory ->
                    viewModel.searchCategory(searchType.text)
                else -> {}
            }
        }
        // Tracking uses the raw query, not the wrapped text, and skips the Route action and empty
        // queries.
        if (tag != Key.Action.Route && query.isNotEmpty())
            searchTracker.trackSearch(query)
    }

    private fun setRouteSelection(routeItem: RouteItem, selected: kotlin.Boolean): Unit {
        updateSelection(routeItem, selected)
    }

    private fun onSwitchKeyboard(): Unit {
        switchKeyboard()
    }

    private fun onSearchResultClick(): Unit {
        searchTracker.trackRoutePickerOpened("search_result_text")
        viewModel.showRoutePicker(loadSearchResults(this))
    }

    private fun onItemSelected(routeItem: RouteItem): Unit {
        // Favourites are only tracked. Other items are tracked and also expand the route list.
        if (routeItem.isFavorite) {
            searchTracker.trackFavoriteUpdated()
        } else {
            searchTracker.trackItemSelected()
            expandRoutes()
        }
    }

    private fun expandRoutes(): Unit {
        viewModel.expandRoutes()
    }

    private fun onItemToggled(routeItem: RouteItem, selected: kotlin.Boolean): Unit {
        // Both branches open the route page; only the tracked event differs.
        if (selected) {
            searchTracker.trackRoutePageOpened()
        } else {
            searchTracker.trackItemToggled()
        }
        pageLauncher.launchRoutePage(routeItem)
    }

    private fun openPageByIndex(index: kotlin.Int): Unit {
        searchTracker.trackPageOpened()
        pageLauncher.launchPage(index)
    }

    private fun navigateTo(navController: androidx.navigation.NavController, searchRoute: SearchRoute, navOptions: androidx.navigation.NavOptions? = null, navigatorExtras: androidx.navigation.Navigator.Extras? = null): Unit {
        navController.navigate(searchRoute.route, navOptions, navigatorExtras)
    }

    internal fun popToHome(navController: NavController): Unit {
        // Does nothing at Home, so back never pops the start destination.
        if (navController.currentBackStackEntry?.destination?.route != SearchRoute.Home.route) {
            navController.popBackStack()
        }
    }

    private fun navigateToResults(navController: NavController): Unit {
        val searchRoute: SearchRoute = SearchRoute.Results
        // Skips navigation when Results is already on top, so repeated calls don't stack copies.
        if (navController.currentBackStackEntry?.destination?.route != searchRoute.route) {
            navigateTo(navController, searchRoute)
        }
    }

    private fun onFilterSelected(filter: RouteFilter.Option): Unit {
        viewModel.selectFilter(filter)
    }

    private fun pushRouteList(routeItem: RouteItem, shouldTrack: kotlin.Boolean): Unit {
        // The tracking flag only decides whether an event is sent; the list opens either way.
        // pushRoutePage and pushRouteDetail follow the same pattern.
        if (shouldTrack)
            searchTracker.trackRouteListOpened()
        pageLauncher.launchRouteList(routeItem)
    }

    private fun pushRoutePage(routeItem: RouteItem, shouldTrack: kotlin.Boolean): Unit {
        if (shouldTrack)
            searchTracker.trackRoutePageOpened()
        pageLauncher.launchRoutePage(routeItem)
    }

    private fun onRoutesChanged(): Unit {
        searchTracker.trackRoutesRefreshed()
        viewModel.refreshRoutes()
    }

    private fun updateFavoriteIndex(routeItem: RouteItem, index: kotlin.Int): Unit {
        viewModel.updateFavoriteIndex(routeItem.routeId, index)
        searchTracker.trackFavoriteUpdated()
    }

    private fun pushRouteDetail(routeItem: RouteItem, shouldTrack: kotlin.Boolean): Unit {
        if (shouldTrack)
            searchTracker.trackRouteDetailOpened()
        pageLauncher.launchRouteDetail(routeItem)
    }

    private fun pushRouteFromSearch(routeItem: RouteItem): Unit {
        searchTracker.trackSearchResultOpened()
        pageLauncher.launchRoutePage(routeItem)
    }

    private fun updateRoute(routeItem: RouteItem): Unit {
        // Always deselects, whatever the item's current state.
        updateSelection(routeItem, false)
    }

    private fun updateSelection(routeItem: RouteItem, selected: kotlin.Boolean): Unit {
        viewModel.setSelected(routeItem, selected)
    }

    // region Members that the search's handlers call

    /** Set to let the search field's next change pass without a search. */
    internal var ignoreTextChange: Boolean = false

    /** Room below the lists for the migration's messages. */
    internal val sheetHeight: Int get() = getSheetPeekHeight()

    internal fun onFavoriteScreenRouteClicked(route: FavoriteRoute) = pushRoutePage(RouteItem(route), true)

    internal fun onFavoriteScreenRouteLongClicked(route: FavoriteRoute) {
        // Long press removes the favourite by deselecting it, then shows a message with the
        // route's name.
        setRouteSelection(RouteItem(route), false)
        showMessage(getString(AppR.string.route_search_favorite_removed, route.route.routeName), false)
    }

    /** The edit button of a favourite opens its route dialog. */
    internal fun onFavoriteScreenFavoriteIconClicked(route: FavoriteRoute, index: Int) {
        searchTracker.trackFavoriteUpdated()
        viewModel.showRouteDialog(route)
    }

    internal fun onFavoriteScreenRouteSortClicked(index: Int) = openPageByIndex(index)

    /** A route of the results goes first in the history as it opens; one of the history opens. */
    internal fun onResultScreenRouteClicked(route: FavoriteRoute, isHistory: Boolean) {
        // History is added before the page opens, for both history and search rows.
        viewModel.addHistory(route)
        if (isHistory) pushRoutePage(RouteItem(route), true) else pushRouteFromSearch(RouteItem(route))
    }

    internal fun onResultScreenRouteLongClicked(route: FavoriteRoute, isHistory: Boolean) {
        if (isHistory) viewModel.removeHistory(route) else viewModel.showRouteDialog(route)
    }

    internal fun onResultScreenFavoriteIconClicked(route: FavoriteRoute) {
        searchTracker.trackFavoriteUpdated()
        // Flips the favourite state: a favourite gets deselected and any other route gets
        // selected.
        setRouteSelection(RouteItem(route), !route.isFavorite)
    }

    internal fun onResultScreenSelectCityClicked() = onSearchResultClick()

    internal fun onResultScreenCleanHistoryClicked() = viewModel.cleanHistory()

    internal fun onRouteSearchScreenSelectCityClicked() = onKeyboardIconClick()

    internal fun onRouteSearchScreenSwitchKeyboardClicked() = onSwitchKeyboard()

    internal fun onSearchBarIconClicked() = switchKeyboard()

    internal fun onDialogRouteDetailClicked(route: FavoriteRoute, track: Boolean) = pushRoutePage(RouteItem(route), track)

    internal fun onDialogRouteInfoClicked(route: FavoriteRoute, track: Boolean) = pushRouteList(RouteItem(route), track)

    internal fun onDialogRouteMapClicked(route: FavoriteRoute, track: Boolean) = pushRouteDetail(RouteItem(route), track)

    internal fun onAccountValidateEvent(event: ValidateAccountUseCase.Event) {
        yi13nSend("bus_route_search_account") {
            setScreen(screen)
            // "signed_in" is "true" only for the Valid event and "false" for every other event.
            extras { put("signed_in", (event == ValidateAccountUseCase.Event.Valid).toString()) }
        }
    }

    internal fun hideKeyboard() {
        // The safe cast means the call does nothing when no input method service is returned.
        val manager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /** Text typed on the system keyboard searches in the way last picked. */
    internal fun trackSearchAction(text: String, action: Key.Action) =
        handleSearchKey(text, if (action == Key.Action.SearchKeyword) viewModel.routesState.value.mode else action)

    internal fun showSearchScreen(navController: NavController) = navigateToResults(navController)

    internal fun startSearching() {
        uiState.value = uiState.value.shown()
    }

    internal fun forwardSetKeyboardVisible(visible: Boolean) {
        keyboardVisible = visible
    }

    internal fun forwardSearchKey(query: String, action: Key.Action) = handleSearchKey(query, action)

    internal fun forwardNavigateToRoot(navController: NavController) = navigateToResults(navController)

    internal fun forwardSaveSelected(allRoutes: Array<String>, selected: BooleanArray) = saveSelectedRoutes(allRoutes, selected)

    // endregion

    companion object {
        internal fun getViewModelOf(activity: RouteSearchComposeActivity): SearchViewModel = activity.viewModel

        /** A short screen, under 600 dp high. */
        internal fun isCompact(activity: RouteSearchComposeActivity): Boolean = activity.resources.configuration.screenHeightDp < 600

        internal fun getPickerHeightDp(activity: RouteSearchComposeActivity): Int = activity.pickerHeightDp

        fun createIntent(context: Context): Intent {
            // Falls back to the older RouteSearchActivity whenever remote config lists RouteSearch
            // among the legacy screens.
            return if (RemoteConfig.getLegacyScreens().contains(ComposeScreen.RouteSearch)) {
                Intent(context, RouteSearchActivity::class.java)
            } else {
                Intent(context, RouteSearchComposeActivity::class.java)
            }
        }
    }
}

/** Back while the system keyboard searches: the keypad comes back, searching by keyword. */
internal fun forwardResetState(activity: RouteSearchComposeActivity) {
    // Resets both the sheet state and the view model's search mode, so the screen and the search
    // kind start over together.
    activity.uiState.value = RouteSearchUiState.Initial(true)
    activity.viewModel.resetSearchMode()
}

/**
 * Leaves the back stack alone when Home is on top.
 */
internal fun forwardBackIfNotRoot(activity: RouteSearchComposeActivity, navController: NavController) = activity.popToHome(navController)
