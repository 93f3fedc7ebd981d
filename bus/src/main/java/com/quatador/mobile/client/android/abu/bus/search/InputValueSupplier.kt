/*
 * Returns the shared Compose state's current text field value, read fresh on each call rather than
 * captured once.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class InputValueSupplier(private val state: MutableState<TextFieldValue>) :
    () -> TextFieldValue {
    override fun invoke() = state.value
}
