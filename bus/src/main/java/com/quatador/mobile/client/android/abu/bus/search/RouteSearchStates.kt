/*
 * Immutable values for the route search screen, where each change returns a new value.
 * keyboardSwitched() flips only the keyboard choice. shown() and hidden() move between Visible and
 * Initial and keep that choice. Breadcrumbs tells editing from idle, and SearchRoute gives each
 * page its route string.
 */
package com.quatador.mobile.client.android.abu.bus.search

/**
 * What the Compose route search shows: the bus keypad ([isKeypad]) or the system keyboard;
 * Initial before the search is touched, Visible once it is, focused or not.
 */
sealed class RouteSearchUiState {
    abstract val isKeypad: Boolean

    data class Initial(override val isKeypad: Boolean) : RouteSearchUiState()

    data class Visible(val isSearchFocused: Boolean, override val isKeypad: Boolean = true) : RouteSearchUiState()

    fun keyboardSwitched(): RouteSearchUiState = when (this) {
        is Initial -> Initial(!isKeypad)
        is Visible -> Visible(isSearchFocused, !isKeypad)
    }

    /**
     * Visible is built here only by keyboardSwitched(), which keeps the focus flag, and by
     * shown(), which sets it true.
     */
    fun shown(): RouteSearchUiState = Visible(true, isKeypad)

    fun hidden(): RouteSearchUiState = Initial(isKeypad)
}

/** The search bar's mode: Editing with the system keyboard, Idle with the bus keypad. */
sealed class Breadcrumbs {
    object Editing : Breadcrumbs()
    object Idle : Breadcrumbs()

    fun isSearching(): Boolean = this is Editing
}

/** The search's pages: the favourite routes, and the results with the history. */
enum class SearchRoute(val route: String) {
    Home("home"),
    Results("results")
}

/** The favourites' migration: Pending until it has run. */
object EmbraceBridge {
    enum class Outcome { Pending, Done }
}
