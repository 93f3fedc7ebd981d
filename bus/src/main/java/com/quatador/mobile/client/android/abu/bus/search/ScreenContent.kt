/*
 * Builds the top app bar for route search, whose search bar reads the Breadcrumbs state and the
 * search text and reports edits and clicks back to the activity. Editing versus Idle breadcrumbs
 * decides both whether the bar is drawn as editing and whether a text input service is supplied.
 * Each text edit is tracked and opens the search screen unless the activity's ignoreTextChange
 * flag is set, and the flag is cleared after every change.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import appbar.BusTopAppBar

import com.quatador.mobile.client.android.abu.bus.model.Key

import res.ResourceDrawables
import res.ResourceStrings

import searchbar.SearchBar

import theme.TopAppBarStyle

/**
 * Top app bar of the route search screen, holding the search bar.
 */
@Composable
@Suppress("Indentation")
internal fun SearchTopBar(
    breadcrumbs: State<Breadcrumbs>,
    activity: RouteSearchComposeActivity,
    searchText: MutableState<TextFieldValue>,
    navController: NavHostController
) {
    BusTopAppBar(
        style = TopAppBarStyle.default(),
        actions = {
            // The text input service is only provided while editing
            CompositionLocalProvider(
                LocalTextInputService provides when (breadcrumbs.value) {
                    is Breadcrumbs.Editing -> LocalTextInputService.current
                    is Breadcrumbs.Idle -> null
                }
            ) {
                // onClearClick is remembered, so the same lambda instance is kept across
                // recompositions. It only empties the text, with no tracking or navigation.
                SearchBar(
                    modifier = Modifier
                        .padding(start = 16.dp, end = 14.dp)
                        .testTag("route_search_search_bar"),
                    placeholder = stringResource(ResourceStrings.searchHint),
                    value = searchText.value,
                    isEditing = breadcrumbs.value is Breadcrumbs.Editing,
                    iconRes = ResourceDrawables.searchBarIcon,
                    onIconClick = { activity.onSearchBarIconClicked() },
                    onValueChange = { text ->
                        if (!activity.ignoreTextChange) {
                            // Because the flag is reset after each update, setting it skips
                            // tracking and navigation for exactly the next text change, while that
                            // change is still stored in searchText.
                            activity.trackSearchAction(text.text, Key.Action.SearchKeyword)
                            activity.showSearchScreen(navController)
                        }
                        searchText.value = text
                        activity.ignoreTextChange = false
                    },
                    onClearClick = remember { { searchText.value = TextFieldValue() } },
                    onClick = {
                        if (searchText.value.text.isEmpty()) {
                            // Refresh happens only when the click arrives with empty text. In
                            // every case, the search screen is then shown and searching starts, in
                            // that order.
                            activity.viewModel.refresh()
                        }
                        activity.showSearchScreen(navController)
                        activity.startSearching()
                    }
                )
            }
        },
        onBack = { activity.finish() }
    )
}
