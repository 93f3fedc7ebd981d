/*
 * Draws a one-line search row: a leading icon button, a placeholder over the empty field, and a
 * trailing clear button present only while there is text. Taps on the field are caught by
 * collecting press interactions from its interaction source. onClick therefore fires on each press
 * release, even when the field is read-only.
 */
package searchbar

import androidx.annotation.DrawableRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import icons.DeleteIcon

/**
 * A one-line search field with an icon before it and a clear button after it while it holds
 * text; [modifier] is the field's. Out of [isEditing] the field takes no typing (the bus keypad fills it); a tap on it calls
 * [onClick] either way.
 */
@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    placeholder: String,
    value: TextFieldValue,
    isEditing: Boolean,
    @DrawableRes iconRes: Int,
    onIconClick: () -> Unit,
    onValueChange: (TextFieldValue) -> Unit,
    onClearClick: () -> Unit,
    onClick: () -> Unit
) {
    val color = LocalContentColor.current
    val interactions = remember { MutableInteractionSource() }
    // The collector below starts once and keeps running, so it reads the callback through this
    // updated state instead of keeping the first lambda.
    val click by rememberUpdatedState(onClick)
    // Keyed on the remembered source, so the collector starts once while the bar stays composed,
    // not on every recomposition.
    LaunchedEffect(interactions) {
        // Only Release counts, so a press that is cancelled, e.g. by a scroll, does not trigger
        // onClick.
        interactions.interactions.collect { if (it is PressInteraction.Release) click() }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onIconClick) { Icon(painterResource(iconRes), contentDescription = null) }
        Box(Modifier.weight(1f)) {
            // Drawn first in the Box so the field sits over it, in the content colour at medium
            // alpha.
            if (value.text.isEmpty()) Text(placeholder, color = color.copy(alpha = ContentAlpha.medium), fontSize = 16.sp)
            // The caller's modifier goes on the text field itself, not on the whole row.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier.fillMaxWidth(),
                readOnly = !isEditing,
                singleLine = true,
                textStyle = TextStyle(color = color, fontSize = 16.sp),
                cursorBrush = SolidColor(color),
                interactionSource = interactions
            )
        }
        if (value.text.isNotEmpty()) {
            IconButton(onClick = onClearClick) { Icon(DeleteIcon, contentDescription = null) }
        }
    }
}
