/*
 * Runs a one-time check when the route search UI first composes, and uses the current search text
 * to decide whether to forward a back step.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavHostController

/**
 * Compose side effect which calls forwardBackIfNotRoot when the search text is empty
 */
@Composable
@Suppress("Indentation")
private fun routeSearchInitialQueryEffect(
    activity: RouteSearchComposeActivity,
    navController: NavHostController,
    searchText: MutableState<TextFieldValue>
) {
    // Keying on Unit makes the effect start once on entering composition and keeps it from
    // rerunning on recomposition.
    LaunchedEffect(Unit) {
        if (searchText.value.text.isEmpty()) {
            forwardBackIfNotRoot(activity, navController)
        }
    }
}
