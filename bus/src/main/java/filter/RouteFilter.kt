/*
 * Maps each search option to the keypad key action that selects it, so an option and its key stay
 * paired.
 */
package filter

import com.quatador.mobile.client.android.abu.bus.model.Key

/** How the text typed on the system keyboard searches, as the keypad's keys choose it. */
object RouteFilter {
    enum class Option(val action: Key.Action) {
        Keyword(Key.Action.SearchKeyword),
        Prefix(Key.Action.SearchPrefix),
        Suffix(Key.Action.SearchSuffix),
        Category(Key.Action.SearchCategory)
    }
}
