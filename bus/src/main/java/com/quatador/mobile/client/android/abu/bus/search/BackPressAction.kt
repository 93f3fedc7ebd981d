package com.quatador.mobile.client.android.abu.bus.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavHostController

@Suppress("Indentation")
internal class BackPressAction(
    private val activity: RouteSearchComposeActivity,
    private val navController: NavHostController,
    private val breadcrumbs: State<Breadcrumbs>,
    private val searchText: MutableState<TextFieldValue>
) : () -> Unit {
    /** Handler for clicking back. The functionality is:
     *
     * If we are currently searching (according to Breadcrumbs), the state is reset.
     * Otherwise, if the popBackStack action does not handle the Back event, then the activity will.
     * Otherwise the back stack was popped and the search text is cleared.
     */
    override fun invoke() {
        // Searching takes priority: the state is reset without touching the back stack or the
        // search text.
        if (breadcrumbs.value.isSearching()) {
            forwardResetState(activity)
        } else {
            // popBackStack returns false when nothing could be popped. The activity then closes
            // and the search text is left unchanged.
            if (!navController.popBackStack()) {
                activity.finish()
            } else {
                searchText.value = TextFieldValue()
            }
        }
    }
}
