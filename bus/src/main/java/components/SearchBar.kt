/*
 * Draws the bottom panel of the route search and turns keypad presses into text edits. SearchBar
 * puts a bar of buttons and, while idle, an embedded keypad view at the bottom of the screen,
 * reporting the panel's pixel height as it changes. A key press either flips the keypad page or
 * goes through applyKey, which builds a new TextFieldValue from the current one and sends it up
 * with the key's action; the caller owns the text and feeds it back through valueSupplier.
 */
package components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.search.Breadcrumbs
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import common.Features
import favoritedata.FavoriteRoute

/**
 * The bottom of the route search: the city filter and keyboard switch buttons ([size] dp high)
 * and, while [breadcrumbs] is Idle, the bus keypad opened on its page [init]. A key edits the
 * text that [valueSupplier] gives as [applyKey] does and hands it to [onInputChange]; the height
 * taken goes to [onHeightChange]. The history ([recentSearches]) shows in the results page.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun SearchBar(
    breadcrumbs: Breadcrumbs,
    init: String,
    isCompact: Boolean,
    recentSearches: List<FavoriteRoute>,
    onSelectCity: () -> Unit,
    onSwitch: () -> Unit,
    valueSupplier: () -> TextFieldValue,
    onHeightChange: (Float) -> Unit,
    onInputChange: (TextFieldValue, Key.Action) -> Unit,
    size: Int
) {
    // AndroidView's factory runs once when the view is created, so the key listener would keep the
    // first onInputChange; reading it through rememberUpdatedState reaches the latest one.
    val input by rememberUpdatedState(onInputChange)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Bottom) {
        Surface(elevation = 8.dp) {
            // Pixel height, reported whenever the panel's size changes, including when the keypad
            // appears or goes away.
            Column(Modifier.fillMaxWidth().onSizeChanged { onHeightChange(it.height.toFloat()) }) {
                Row(Modifier.height(size.dp)) {
                    if (Features.isCityFilterEnabled()) {
                        TextButton(onClick = onSelectCity) { Text(stringResource(R.string.route_search_cities)) }
                    }
                    TextButton(onClick = onSwitch) {
                        // While the keypad shows, the button carries the keyboard label, and
                        // otherwise the keypad label.
                        Text(stringResource(if (breadcrumbs is Breadcrumbs.Idle) R.string.route_search_keyboard else R.string.route_search_keypad))
                    }
                }
                // Leaving Idle removes the keypad view; coming back builds a new one, opened again
                // on the init page and not on the last page shown.
                if (breadcrumbs is Breadcrumbs.Idle) {
                    AndroidView(factory = { context ->
                        RouteSearchKeyboardView(context).apply {
                            onKeyPressedListener = { key ->
                                if (key.action == Key.Action.Route) {
                                    showKeypad(key.data)
                                } else {
                                    // A null from applyKey, meaning a delete with nothing to
                                    // remove, sends nothing to the caller.
                                    applyKey(valueSupplier(), key)?.let { input(it, key.action) }
                                }
                            }
                            showKeypad(init)
                        }
                    }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * The text after [key]: Append puts its data in place of the selection, Replace puts it in place
 * of the whole text, Delete takes the selection or the character before the cursor (null with
 * nothing to take). The cursor ends after the change.
 */
fun applyKey(value: TextFieldValue, key: Key): TextFieldValue? {
    val text = value.text
    // min and max order the two ends, so a selection dragged backwards works the same; a bare
    // cursor gives start equal to end.
    val start = value.selection.min
    val end = value.selection.max
    return when (key.input) {
        // Text "12" with the cursor at 2 and data "3" gives "123" with the cursor at 3; with all
        // of "12" selected it gives "3" and cursor 1.
        Key.Input.Append -> TextFieldValue(text.replaceRange(start, end, key.data), TextRange(start + key.data.length))
        Key.Input.Replace -> TextFieldValue(key.data, TextRange(key.data.length))
        Key.Input.Delete -> when {
            start != end -> TextFieldValue(text.removeRange(start, end), TextRange(start))
            // Cursor at 2 in "123" gives "13" with the cursor at 1; at 0 with no selection there
            // is nothing before it, so the result is null.
            start > 0 -> TextFieldValue(text.removeRange(start - 1, start), TextRange(start - 1))
            else -> null
        }
        // A key with no input kind returns the value unchanged, so it still reaches onInputChange
        // with its action.
        null -> value
    }
}
