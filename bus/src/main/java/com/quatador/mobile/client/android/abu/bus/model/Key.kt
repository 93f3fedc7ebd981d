/*
 * Models one keyboard key as plain data: its label, its text or the page it opens, its search
 * action, its edit mode and its width in the row. SearchType pairs typed text with the action of
 * the key that produced it.
 */
package com.quatador.mobile.client.android.abu.bus.model

/**
 * A key of the bus keyboard, as the keypad files (assets keyboards/<language>.json) describe it:
 * its label, the text it types or the keypad page it opens, how it edits the input and how wide it
 * is within its row.
 */
data class Key(
    val display: String = "",
    val data: String = "",
    val action: Action = Action.SearchKeyword,
    val input: Input? = null,
    val span: Float = 1f
) {
    /** What the typed text searches for, or Route to open the keypad page named by data. */
    enum class Action { Route, SearchKeyword, SearchPrefix, SearchSuffix, SearchCategory }

    /**
     * A key's input defaults to null; Append, Replace and Delete are the other choices.
     */
    enum class Input { Append, Replace, Delete }

    /** A search: the text typed and the action of the key it was typed with. */
    data class SearchType(val text: String, val searchType: Action)
}
