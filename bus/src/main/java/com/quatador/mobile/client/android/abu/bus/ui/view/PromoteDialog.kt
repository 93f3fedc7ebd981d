/*
 * Draws a promotion in a dialog: a surface holding an image, title and description in a centred
 * column, then the put-off button and the action button at the row's end. Each button and the
 * dismissal have their own callback; the dialog closes only when the caller stops showing it.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A promotion card in a dialog, moved down by [offsetY] pixels: its picture, title and text, and
 * a button to act and one to put it off. Tapping outside dismisses it when [dismissOnClickOutside].
 */
@Composable
fun PromoteDialog(
    offsetY: Int,
    @DrawableRes image: Int,
    title: String,
    description: String,
    positiveText: String,
    negativeText: String,
    dismissOnClickOutside: Boolean,
    onPositive: () -> Unit,
    onNegative: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only tapping outside is set here; back presses keep DialogProperties' default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside)) {
        // offsetY is in pixels and is turned into dp with the screen's density; e.g. 300 px at
        // density 2 moves the card down 150 dp.
        Surface(modifier = Modifier.offset(y = with(LocalDensity.current) { offsetY.toDp() })) {
            Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Image(painter = painterResource(image), contentDescription = null)
                Text(text = title, modifier = Modifier.padding(top = 16.dp))
                Text(text = description, modifier = Modifier.padding(top = 8.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onNegative) { Text(negativeText) }
                    Button(onClick = onPositive) { Text(positiveText) }
                }
            }
        }
    }
}
