/*
 * Applies each text change from the search box: the new value is always stored in the shared
 * Compose state, and non-empty text also forwards the text and key action to the activity and
 * sends the navigation controller back to its root.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavHostController
import com.quatador.mobile.client.android.abu.bus.model.Key

internal class SearchInputChangeHandler(
    private val activity: RouteSearchComposeActivity,
    private val controller: NavHostController,
    private val state: MutableState<TextFieldValue>
) : (TextFieldValue, Key.Action) -> Unit {
    override fun invoke(newInput: TextFieldValue, action: Key.Action) {
        onSearchInputChanged(newInput, action)
    }

    private fun onSearchInputChanged(newInput: TextFieldValue, action: Key.Action) {
        with(activity) {
            forwardSetKeyboardVisible(true)
            state.value = newInput

            // Empty text updates the state only, with no search and no navigation.
            if (newInput.text.isNotEmpty()) {
                forwardSearchKey(newInput.text, action)
                forwardNavigateToRoot(controller)
            }

            forwardSetKeyboardVisible(true)
        }
    }
}
