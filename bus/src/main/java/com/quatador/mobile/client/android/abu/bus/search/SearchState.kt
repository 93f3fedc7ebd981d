/*
 * The subclass records which keyboard is chosen, and isShown records whether it is up. Each
 * transition returns a new value: dismissing and tapping keep the choice and only set isShown,
 * while switching swaps the choice and always shows it. For example, Input(false).switched() gives
 * Keyboard(true).
 */
package com.quatador.mobile.client.android.abu.bus.search

/**
 * Which keyboard the route search shows: Input is the bus keyboard, Keyboard the system one.
 * isShown false means neither is shown.
 */
sealed class SearchState {
    abstract val isShown: Boolean

    data class Input(override val isShown: Boolean) : SearchState()

    data class Keyboard(override val isShown: Boolean) : SearchState()

    /** The same keyboard, hidden. */
    fun dismissed(): SearchState = when (this) {
        is Input -> Input(false)
        is Keyboard -> Keyboard(false)
    }

    /** A tap on the input shows the keyboard last chosen. */
    fun inputClicked(): SearchState = when (this) {
        is Input -> Input(true)
        is Keyboard -> Keyboard(true)
    }

    /** The keyboard switch shows the other keyboard. */
    fun switched(): SearchState = when (this) {
        is Input -> Keyboard(true)
        is Keyboard -> Input(true)
    }
}
