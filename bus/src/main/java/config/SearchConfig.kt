/*
 * Pairs the keypad page a route search opens on with how typed text is matched. primary and
 * secondary are the two preset starts.
 */
package config

import com.quatador.mobile.client.android.abu.bus.model.Key

/** How a search for a route to add starts: the keypad page shown and what the typed text searches. */
data class SearchConfig(val keypadPage: String, val action: Key.Action) {
    /**
     * Each call builds a new value, and results compare equal by their two fields.
     */
    companion object {
        /** Route numbers: the digit keypad, searching by the start of the name. */
        fun primary() = SearchConfig("1", Key.Action.SearchPrefix)

        /** Route names: the letter keypad, searching anywhere in the name. */
        fun secondary() = SearchConfig("2", Key.Action.SearchKeyword)
    }
}
