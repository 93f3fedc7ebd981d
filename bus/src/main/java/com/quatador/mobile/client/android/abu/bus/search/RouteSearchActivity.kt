/*
 * Runs the bus route search screen: a search field fed by either an in-app bus keyboard or the
 * system keyboard, with the favorite route list underneath and a result fragment pushed on top
 * while there is text. Edits from both sources reach the view model through setSearchText, and the
 * isFromKeyInput and isClearingText flags keep the TextWatcher from handling one edit twice. The
 * searchState LiveData records which keyboard is active (Input for the bus keyboard, Keyboard for
 * the system one) and whether it is shown. onStateChanged, the global layout listener and the
 * keyboard height listener read that state and move views through KeyboardAnimator. Dialog results
 * come back by request key: city choices become stored hidden city codes, and route actions open
 * the route page, browser or map for the stored favoriteRoute.
 */
package com.quatador.mobile.client.android.abu.bus.search

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import base.BaseActivity
import bookmark.FavoritesHelper
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.core.ui.BusSearchBar
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import common.BusPreferences
import common.CityList
import common.Features
import config.SearchConfig
import database.BusDatabaseHelper
import delegate.viewLazy
import dialog.ActionDialog
import dialog.DialogItem
import dialog.MultiChoiceDialog
import favoritedata.FavoriteRoute
import favoriteroute.FavoriteRouteFragment
import favorites.FavoriteListener
import keyboardheight.KeyboardHeightProvider
import page.PageConfig
import resources.R
import routesearch.RouteSearchViewModel
import routesearch.SearchResultListener
import routesearch.updateSearchState
import searchlist.RouteSearchAdapter
import searchresult.RouteSearchResultFragment
import site.SiteType
import tracking.ExtraKey
import tracking.TrackingScreen
import tracking.YI13nApi
import tutorial.TutorialConfig
import units.dpToPx
import util.dimenPx
import util.listenFragmentResult
import util.showDialogSafely
import util.showSafely
import util.showSnackbar
import util.yi13nSend
import util.yi13nSendScreenView
import web.WebUrls
import java.lang.ref.WeakReference

/**
 * Serves as the listener for the search adapter, the favorites and the search results; most of
 * those callbacks either send a tracking event or lead into the shared favoriteRoute and action
 * dialog flow.
 */
class RouteSearchActivity : BaseActivity(),
    RouteSearchAdapter.RouteSearchListener,
    FavoriteListener,
    SearchResultListener {

    private val input by viewLazy<BusSearchBar>(R.id.route_search_input)
    private val fragmentContent by viewLazy<FrameLayout>(R.id.fragment_content)
    private val keyboard by viewLazy<RouteSearchKeyboardView>(R.id.keyboard_view)
    private val toggleKeyboardImageView by viewLazy<ImageView>(R.id.favorite_toggle_keyboard)
    private val selectProviderImageView by viewLazy<ImageView>(R.id.select_provider)
    private val quickAction by viewLazy<LinearLayout>(R.id.quick_action_layout)
    private val contentView by viewLazy<View>(android.R.id.content)

    /**
     * Route picked by the last favorite click or action dialog; showFavoriteRouteOf, openBrowser
     * and openRouteMap read it and do nothing while it is null.
     */
    private var favoriteRoute: FavoriteRoute? = null
    /**
     * Copied from needOperate when the action dialog opens; while true, the chosen action also
     * sends one history tracking event, and the flag is then cleared so the event fires only once.
     */
    private var isPendingRedirect = false

    /**
     * Set by the bus keyboard handler before it edits the text, so the onTextChanged call caused
     * by that edit skips its own search; the handler searches afterwards with the key's own
     * action. onTextChanged resets it.
     */
    private var isFromKeyInput = false
    /**
     * Set just before onBackPressed empties the field, so the onTextChanged that follows returns
     * at once instead of searching or popping the result fragment.
     */
    private var isClearingText = false
    private lateinit var keyboardHeightProvider: KeyboardHeightProvider
    private lateinit var keyboardAnimator: KeyboardAnimator
    private val viewModel by viewModels<RouteSearchViewModel>()
    /**
     * Holds no value until onLayoutReady sets Input(true); a missing value counts as not shown in
     * isKeyboardShown.
     */
    private val searchState = MutableLiveData<SearchState>()

    private val yI13nSite = YI13nApi.RouteSearch
    private val trackingScreen = TrackingScreen.BusRouteSearch

    /**
     * After a migration result, reloads whichever of the result and favorite fragments is
     * currently attached.
     */
    private val migrationHelper = MigrationActivity.MigrationResultObserver(this) {
        val fragment = findResultFragment() as? RouteSearchResultFragment
        fragment?.reloadResults()
        val favFragment = findFavoriteFragment()
        favFragment?.reloadFavorites()
    }

    private val favoritesHelper = FavoritesHelper(this)

    /** Codes of the cities that have data in the local database. */
    private val cityNames: Array<String> by lazy {
        val db = BusDatabaseHelper.openDatabase(this)
        val names = ArrayList<String>()
        val allCities = CityList.all()
        // use closes the database once the cities have been read.
        db.use { database ->
            val cities = BusDatabaseHelper.getCities(database)
            names.addAll(allCities.filter { cities.containsKey(it) })
        }
        names.toTypedArray()
    }

    private val primaryConfig: SearchConfig by lazy { SearchConfig.primary() }
    private val secondaryConfig: SearchConfig by lazy { SearchConfig.secondary() }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_search)
        // Runs before anything reads the filter, so a stored list that hides every city is cleared
        // first.
        syncCityNames()

        // The bus keyboard leaves a 4dp gap under the toggle bar; the system keyboard leaves an
        // 8dp gap.
        keyboardAnimator = KeyboardAnimator(
            this,
            contentView,
            keyboard,
            quickAction,
            4.dpToPx(),
            8.dpToPx()
        )

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP)

        // Only on a fresh start; after recreation the fragment manager restores the favorite
        // fragment under the same tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(fragmentContent.id, FavoriteRouteFragment.newInstance(), "tag_favorite_route")
                .commit()
        }

        keyboardHeightProvider = KeyboardHeightProvider(
            this,
            findViewById<View>(android.R.id.content),
            object : KeyboardHeightProvider.Listener {
                override fun onKeyboardHeightChanged(opened: Boolean, height: Int) {
                    // Heights are handled only while the system keyboard state is active; with
                    // Input or no state the callback returns.
                    val state = getSearchStateLiveData().value as? SearchState.Keyboard ?: return
                    if (state.isShown) {
                        // The reported value is used directly as a y coordinate: for 1200 with a
                        // 120px toggle and a 24px margin, the toggle moves to y 1056.
                        keyboardAnimator.moveToggle(height)
                    }
                    // When the system keyboard reports itself closed while Keyboard(true) is the
                    // state, the state becomes Keyboard(false).
                    if (!opened && state.isShown) {
                        collapseSystemKeyboard()
                    }
                }
            }
        )

        registerLayoutListener()
        // Route keys only switch the keypad page and never search; every other key edits the field
        // at the cursor and then searches with that key's action.
        keyboard.onKeyPressedListener = onKeyPressed@{ key ->
            val editText = input.inputEditText
            if (key.action == Key.Action.Route) {
                keyboard.showKeypad(key.data)
            } else {
                isFromKeyInput = true
                var cursorStart = editText.selectionStart
                // A missing selection is reported as -1, so both ends are clamped to 0.
                cursorStart = if (cursorStart == -1) 0 else cursorStart
                var cursorEnd = editText.selectionEnd
                cursorEnd = if (cursorEnd == -1) 0 else cursorEnd
                when (key.input) {
                    Key.Input.Append -> {
                        // With no selection the key text goes in at the cursor; otherwise it
                        // replaces the selected range.
                        if (cursorStart == cursorEnd)
                            editText.text.insert(editText.selectionStart, key.data)
                        else
                            editText.text.replace(
                                editText.selectionStart,
                                editText.selectionEnd,
                                key.data
                            )
                        // Cursor moves one place past the start: for "12" with the cursor at 2,
                        // pressing "3" gives "123" with the cursor at 3.
                        editText.setSelection(cursorStart + 1)
                    }
                    Key.Input.Replace -> {
                        editText.setText(key.data)
                        editText.setSelection(key.data.length)
                    }
                    Key.Input.Delete -> {
                        if (cursorStart == cursorEnd) {
                            // At position 0 there is nothing to delete, so no text change will
                            // arrive to reset the flag; it is reset here and the search is
                            // skipped.
                            if (cursorStart <= 0) {
                                isFromKeyInput = false
                                return@onKeyPressed
                            }
                            editText.text.delete(cursorStart - 1, cursorStart)
                        }
                        else {
                            editText.text.delete(cursorStart, cursorEnd)
                        }
                    }
                    null -> {}
                }
                // The edit above has already fired onTextChanged, which skipped its own search
                // because isFromKeyInput was set.
                setSearchText(input.inputEditText.text.toString(), key.action)
            }
        }
        // Opens the bus keyboard on the keypad for data "1", the same call a Route key makes.
        keyboard.showKeypad("1")

        input.inputEditText.requestFocus()
        input.inputEditText.setOnClickListener {
            onSearchClick()
        }

        input.inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isClearingText) {
                    isClearingText = false
                    return
                }

                // Only system keyboard typing reaches this, and it searches as a keyword.
                if (!isFromKeyInput) {
                    setSearchText(input.inputEditText.text?.toString().orEmpty(), Key.Action.SearchKeyword)
                }

                isFromKeyInput = false
                // Emptying the field pops the result fragment through goBack, since
                // showResultsFragment added it to the back stack; any non-empty text makes sure it
                // is shown.
                if (s == null || s.isEmpty()) {
                    if (findResultFragment() is RouteSearchResultFragment) {
                        goBack()
                    }

                } else {
                    showResultsFragment()
                }

            }
        })
        input.setOnExtraActionClicked {
            onExtraActionClicked()
        }

        toggleKeyboardImageView.setOnClickListener {
            onExtraActionClicked()
        }

        // The city filter button stays hidden unless the feature is enabled.
        if (Features.isCityFilterEnabled()) {
            selectProviderImageView.visibility = View.VISIBLE
            selectProviderImageView.setOnClickListener {
                showCityFilterDialog()
                trackCitySelect("keyboard_icon")
            }
        }

        // The animator works from view heights, which are zero before layout, so the first state
        // is set only after a layout pass; the listener removes itself so this happens once.
        if (!contentView.let { ViewCompat.isLaidOut(it) && !it.isLayoutRequested }) {
            contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    onLayoutReady()
                }
            })
        } else {
            onLayoutReady()
        }

        // LiveData delivers each new state to onStateChanged only while the activity is at least
        // started.
        searchState.observe(this) { state ->
            onStateChanged(state)
        }

        favoritesHelper.doOnReady {
            // The message margin is taken from the quick action bar's position when the favorites
            // become ready.
            migrationHelper.launchMigration(
                messageBottomMargin(),
                TutorialConfig(
                    yI13nSite,
                    TrackingScreen.BusRouteSearch,
                    "bus_routeSearch_remote_tutorial",
                    "bus_routeSearch_remote_data_error",
                    "bus_routeSearch_remote_error"
                )
            )
        }

        listenFragmentResult(supportFragmentManager, "dialog_action_city_select", this) {
            val selections = MultiChoiceDialog.getCheckedItems(it)
            // Only a result that carries a checked array changes the filter; the result fragment
            // is then told to refilter.
            if (selections != null) {
                saveCityFilter(cityNames, selections)
                val fragment = findResultFragment() as? RouteSearchResultFragment
                fragment?.onCityFilterChanged()
            }
        }

        // Item positions follow actionItems: route, timetable, map.
        listenFragmentResult(supportFragmentManager, "dialog_action_route_select", this) {
            // The clicked position is compared with the ids in actionItems; a missing or other
            // value does nothing.
            when (it.get("bundle_key_clicked_action") as? Int) {
                0 -> {
                    if (isPendingRedirect) {
                        isPendingRedirect = false
                        trackHistoryRouteSelected()
                    }
                    showFavoriteRouteOf()
                }
                1 -> {
                    if (isPendingRedirect) {
                        isPendingRedirect = false
                        trackHistoryTimeSelected()
                    }
                    openBrowser()
                }
                2 -> {
                    if (isPendingRedirect) {
                        isPendingRedirect = false
                        trackHistoryMapSelected()
                    }
                    openRouteMap()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the keyboard height callbacks once the activity is gone.
        keyboardHeightProvider.dismiss()
    }

    override fun pageConfig(): PageConfig? = null

    override fun onPause() {
        super.onPause()
        // A shown system keyboard becomes Keyboard(false) when the activity leaves the foreground.
        collapseSystemKeyboard()
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(trackingScreen) {
            screenSite(yI13nSite)
        }
    }

    override fun onBackPressed() {
        // The first back press only hides the keyboards; with none shown, the field is emptied
        // without triggering the TextWatcher, the search is reset to an empty prefix and normal
        // back handling follows.
        if (isKeyboardShown()) {
            closeKeyboard()
        } else {
            isClearingText = true
            input.inputEditText.setText("")
            setSearchText("", Key.Action.SearchPrefix)
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed on key down so that onKeyUp runs onBackPressed once per press.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            true
        } else super.onKeyUp(keyCode, event)
    }

    // region Button Actions

    override fun trackSuggestionSelected() {
        yi13nSend("bus_route_search_select_suggestion") {
            site(yI13nSite)
        }
    }

    override fun trackHistoryRouteSelected() {
        yi13nSend("bus_route_search_select_history") {
            site(yI13nSite)
            extras { put(ExtraKey.TYPE, "route") }
        }
    }

    override fun onBookmarkClicked() {
        startBookmark()

        yi13nSend("bus_route_search_bookmark") {
            site(yI13nSite)
        }
    }

    override fun trackBookmarkSelected() {
        yi13nSend("bus_route_search_select_bookmark") {
            site(yI13nSite)
        }
    }

    override fun trackUnbookmark() {
        yi13nSend("bus_route_search_unbookmark") {
            site(yI13nSite)
        }
    }

    override fun trackSearchDelete() {
        yi13nSend("bus_route_search_delete") {
            site(yI13nSite)
        }
    }

    override fun onFavoriteRouteClicked(favoriteRoute: FavoriteRoute) {
        this.favoriteRoute = favoriteRoute
        showFavoriteRouteOf()
    }

    override fun onFavoriteRouteChanged(favoriteRoute: FavoriteRoute, changeType: Int) {
        val fragment = findFavoriteFragment() ?: return
        fragment.onFavoriteChanged(favoriteRoute.route, changeType)
    }

    override fun trackCitySelect(type: String) {
        yi13nSend("route_select_city") {
            site(yI13nSite)
            extras { put(ExtraKey.TYPE, type) }
        }
    }

    /**
     * The dialog's choice comes back through the "dialog_action_route_select" listener set up in
     * onCreate, which reads favoriteRoute and isPendingRedirect.
     */
    override fun showRouteActions(favoriteRoute: FavoriteRoute, needOperate: Boolean) {
        this.favoriteRoute = favoriteRoute
        isPendingRedirect = needOperate
        val route = favoriteRoute.route
        val title = route.routeName
        val dialog = ActionDialog.newInstance("dialog_action_route_select", title, actionItems, getString(R.string.common_cancel))
        showSafely(dialog, supportFragmentManager, "fragment_dialog_action")
    }
    // endregion

    override fun closeKeyboard() {
        // Moves to the dismissed form of the current state, which onStateChanged treats as not
        // shown and uses to hide both keyboards.
        updateSearchState(searchState, searchState.value?.dismissed())
    }

    private fun startBookmark() {
        favoritesHelper.addFavorite(this, SiteType.RouteSearch, primaryConfig, secondaryConfig)
    }

    private fun setSearchText(b: String, action: Key.Action) {
        // Every text goes to the view model; a tracking event is sent only for non-empty text that
        // did not come from a Route key.
        viewModel.search(b, action)
        if (action != Key.Action.Route) {
            if (b.isNotEmpty()) {
                yi13nSend("bus_route_search_search") {
                    site(yI13nSite)
                    extras { put(ExtraKey.KEYWORD, b) }
                }
            }
        }
    }

    /** Stores the unchecked cities as a quoted, comma separated list. */
    private fun saveCityFilter(cities: Array<String>, checked: BooleanArray) {
        // Cities X, Y and Z with checks true, false, false are stored as 'Y','Z'.
        val hiddenCities = cities.indices
            .filter { !checked[it] }
            .joinToString(",") { "'${cities[it]}'" }
        BusPreferences(this).hiddenCities = hiddenCities
        // Kept both in preferences and in the database helper, so later queries use the same list.
        BusDatabaseHelper.setHiddenCities(hiddenCities)
    }

    /** Clears the city filter when it would hide every city. */
    private fun syncCityNames() {
        val preferences = BusPreferences(this)
        val allCities = CityList.all()
        val hiddenCities = preferences.hiddenCityCodes
        // When the stored hidden codes equal the full city list, the filter is cleared so at least
        // one city stays visible.
        if (allCities == hiddenCities) {
            preferences.hiddenCities = ""
        }
    }

    private fun onLayoutReady() {
        // The screen starts with the bus keyboard shown.
        searchState.value = SearchState.Input(true)
    }

    private fun onStateChanged(state: SearchState) {
        if (state.isShown) {
            // Input shows the bus keyboard and hides the system one; Keyboard does the reverse,
            // and the toggle icon shows the keyboard a tap would switch to.
            if (state is SearchState.Input) {
                keyboardAnimator.showBusKeyboard()
                toggleKeyboardImageView.setImageResource(R.drawable.ic_keyboard_24px)
                hideKeyboard()
                // Puts the cursor at the end of the text.
                input.inputEditText.setSelection(input.inputEditText.text?.length ?: 0)
            } else if (state is SearchState.Keyboard) {
                keyboardAnimator.hideBusKeyboard()
                toggleKeyboardImageView.setImageResource(R.drawable.ic_bus_keyboard_24px)
                showSoftKeyboard()
            }
        } else {
            // In either state, not shown hides both keyboards and slides the bus keyboard and
            // toggle bar off screen.
            hideKeyboard()
            keyboardAnimator.hideAll()
        }
    }

    private fun showResultsFragment() {
        // At most one result fragment exists; it is added on the back stack so back or goBack
        // removes it. isLocal is true only while the field is empty.
        if (findResultFragment() is RouteSearchResultFragment) return
        val isLocal = input.inputEditText.text.toString().isEmpty()
        supportFragmentManager.beginTransaction()
            .addToBackStack(null)
            .add(fragmentContent.id, RouteSearchResultFragment.newInstance(isLocal), "tag_route_search_result")
            .commit()
    }

    private fun onSearchClick() {
        updateStateOnInputClick()
        if (!isSearchResultShowing()) {
            showResultsFragment()
        }
    }

    private fun updateStateOnInputClick() {
        updateSearchState(searchState, searchState.value?.inputClicked())
    }

    private fun onExtraActionClicked() {
        yi13nSend("bus_route_switch_keyboard") {
            site(yI13nSite)
        }
        // Moves to the switched form of the current state, swapping between the bus and system
        // keyboards.
        updateSearchState(searchState, searchState.value?.switched())
    }

    private fun hideKeyboard() {
        val imgr = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imgr?.hideSoftInputFromWindow(input.inputEditText.windowToken, 0)
    }

    private fun showSoftKeyboard() {
        input.inputEditText.requestFocus()

        val imgr = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        // SHOW_FORCED asks the system to show the soft keyboard even though the request did not
        // come from the user touching the field.
        imgr?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun registerLayoutListener() {
        // Runs on every layout pass and puts the bus keyboard or hidden views back at the
        // positions the current state needs, based on the current content height.
        contentView.viewTreeObserver?.addOnGlobalLayoutListener {
            val state = searchState.value ?: return@addOnGlobalLayoutListener
            if (state is SearchState.Input) {
                if (state.isShown) {
                    keyboardAnimator.showBusKeyboard()
                }
            } else if (state is SearchState.Keyboard) {
                if (!state.isShown) {
                    keyboardAnimator.hideAll()
                }
            }
        }
    }

    private fun findFavoriteFragment(): FavoriteRouteFragment? {
        return supportFragmentManager.findFragmentByTag("tag_favorite_route") as? FavoriteRouteFragment
    }

    private fun findResultFragment(): Fragment? {
        return supportFragmentManager.findFragmentByTag("tag_route_search_result")
    }

    private fun isKeyboardShown(): Boolean {
        return searchState.value?.isShown ?: false
    }

    private fun isSearchResultShowing(): Boolean {
        return findResultFragment() is RouteSearchResultFragment
    }

    /** Space left below the quick action bar, but never less than the minimum margin. */
    private fun messageBottomMargin(): Int {
        // Content 2000px, bar at y 1700 and 120px tall leaves 180; with a 240px minimum the result
        // is 240.
        return maxOf(
            contentView.height - quickAction.y.toInt() - quickAction.height,
            dimenPx(R.dimen.message_min_margin, this)
        )
    }

    private fun showFavoriteRouteOf() {
        // Each of these three launches does nothing while favoriteRoute is null.
        val route = favoriteRoute?.route ?: return
        RouteActivityV2.start(this, route.routeKey, route.routeName)
    }

    private fun openBrowser() {
        val route = favoriteRoute?.route ?: return
        val url = WebUrls.routeUrl(route.id)
        BrowserActivity.launchWithOptions(this, url = url)
    }

    private fun openRouteMap() {
        val route = favoriteRoute?.route ?: return
        RouteMapActivity.launch(this, route.routeKey)
    }

    fun getSearchStateLiveData(): MutableLiveData<SearchState> {
        return searchState
    }

    /**
     * The ids 0, 1 and 2 are the values the route action listener in onCreate matches.
     */
    private val actionItems: ArrayList<DialogItem> by lazy {
        arrayListOf(
            DialogItem.create(0, getString(R.string.route_action_delete), R.drawable.ic_common_list_delete24px),
            DialogItem.create(1, getString(R.string.route_action_history), R.drawable.ic_notifications_outlined_24px),
            DialogItem.create(2, getString(R.string.route_action_map), R.drawable.ic_gmaps_24px)
        )
    }

    /**
     * Returns display names paired with their checked flags for the multi-choice dialog, limited
     * to cities that exist in the database.
     */
    fun buildCityFilterItems(context: Context): Pair<List<CharSequence>, List<Boolean>> {
        val db = BusDatabaseHelper.openDatabase(context)
        var names: List<String> = arrayListOf()
        val defNames = CityList.all()
        val hiddenCodes = BusPreferences(context).hiddenCityCodes
        db.use { database ->
            val cities = BusDatabaseHelper.getCities(database)
            names = defNames.filter { cities.containsKey(it) }
        }

        val titles = names.map { CityList.displayName(it) }
        // A city is checked (shown) unless its code is one of the codes in the stored quoted list.
        val statusList = names.map { !hiddenCodes.contains(it) }
        return titles to statusList
    }

    fun showCityFilterDialog() {
        // Hides the keyboards before the dialog opens.
        closeKeyboard()
        val items = buildCityFilterItems(this)
        val dialog = MultiChoiceDialog.Builder("dialog_action_city_select")
            .setTitle(getString(R.string.city_filter_title))
            .setItems(items.first, items.second)
            .setPositiveText(getString(R.string.city_filter_confirm))
            .setNegativeText(getString(R.string.city_filter_cancel))
            .build()
        showDialogSafely(this, dialog, "fragment_dialog_citiesfilter")
    }

    fun showMessage(text: String, isError: Boolean) {
        showSnackbar(text, isError, bottomMargin = messageBottomMargin())
    }

    fun collapseSystemKeyboard() {
        // Only a shown system keyboard changes; Input states and an already hidden system keyboard
        // are left as they are.
        if (searchState.value == SearchState.Keyboard(true)) {
            searchState.value = SearchState.Keyboard(false)
        }
    }

    fun trackHistoryMapSelected() {
        yi13nSend("bus_route_search_select_history") {
            site(yI13nSite)
            extras { put(ExtraKey.TYPE, "map") }
        }
    }

    fun trackHistoryTimeSelected() {
        yi13nSend("bus_route_search_select_history") {
            site(yI13nSite)
            extras { put(ExtraKey.TYPE, "time") }
        }
    }

    fun goBack() {
        // Skips this class's onBackPressed override, so the text is not cleared and the keyboard
        // state is left as it is.
        super.onBackPressed()
    }

    companion object

    /** Moves the bus keyboard and the toggle bar, only while the host activity is started. */
    private class KeyboardAnimator(
        hostActivity: RouteSearchActivity,
        private val contentView: View,
        private val busKeyboardView: View,
        private val toggleKeyboardView: View,
        private val busKeyboardMargin: Float,
        private val systemKeyboardMargin: Float
    ) {
        /**
         * Holds the activity weakly; once it has been collected, every call does nothing.
         */
        private val activityRef = WeakReference(hostActivity)

        private fun runWhenStarted(action: () -> Unit) {
            val activity: ComponentActivity? = activityRef.get()
            // Animations run only while the activity is at least started; otherwise the call is
            // dropped and not retried.
            if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                action()
            }
        }

        fun moveToggle(height: Int) {
            runWhenStarted {
                toggleKeyboardView.animate()
                    .y(height - toggleKeyboardView.height - systemKeyboardMargin)
                    .start()
            }
        }

        fun showBusKeyboard() {
            runWhenStarted {
                // Content 2000px and keyboard 600px put the keyboard at y 1400; a 120px toggle
                // with a 12px margin goes to y 1268.
                val keyboardTop = (contentView.height - busKeyboardView.height).toFloat()
                busKeyboardView.animate().y(keyboardTop).start()
                toggleKeyboardView.animate()
                    .y(keyboardTop - toggleKeyboardView.height - busKeyboardMargin)
                    .start()
            }
        }

        fun hideBusKeyboard() {
            runWhenStarted {
                // y equal to the content height puts the keyboard just below the visible area.
                busKeyboardView.animate().y(contentView.height.toFloat()).start()
            }
        }

        fun hideAll() {
            runWhenStarted {
                busKeyboardView.animate().y(contentView.height.toFloat()).start()
                toggleKeyboardView.animate()
                    .setStartDelay(100L)
                    .y((contentView.height + toggleKeyboardView.height).toFloat())
                    .start()
            }
        }
    }
}
