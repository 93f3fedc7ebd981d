/*
 * Shows a single-choice list in an AlertDialog and reports the result once through onSelected: the
 * chosen index from the positive button, null from the negative button or a dismissal. The choice
 * is kept in this composable until then.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.ImmutableList

/** A dialog of single-choice options: the first button hands on the chosen index, the second (or a dismissal) null. */
object OptionsDialog {
    @Composable
    fun show(
        title: String,
        button1Text: String,
        button2Text: String,
        negativeIsLeft: Boolean,
        options: ImmutableList<String>,
        selectedOption: Int,
        onSelected: (Int?) -> Unit
    ) {
        // Remembered without a key, so while the dialog stays shown a new selectedOption does not
        // reset the user's choice.
        var selected by remember { mutableIntStateOf(selectedOption) }
        val positive = @Composable { TextButton(onClick = { onSelected(selected) }) { Text(button1Text) } }
        val negative = @Composable { TextButton(onClick = { onSelected(null) }) { Text(button2Text) } }
        // AlertDialog puts dismissButton before confirmButton, so negativeIsLeft places the
        // negative button left and the positive right; false swaps them.
        AlertDialog(
            onDismissRequest = { onSelected(null) },
            title = { Text(title) },
            text = {
                Column {
                    options.forEachIndexed { index, option ->
                        Row(
                            Modifier.fillMaxWidth().clickable { selected = index }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio button and the whole row both select, so a tap on the text
                            // counts too.
                            RadioButton(selected = index == selected, onClick = { selected = index })
                            Text(option)
                        }
                    }
                }
            },
            confirmButton = if (negativeIsLeft) positive else negative,
            dismissButton = if (negativeIsLeft) negative else positive
        )
    }
}
