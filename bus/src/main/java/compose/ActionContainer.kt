/*
 * Wraps the caller's content in a full-width Surface that holds one Row, centred vertically, with
 * 16 dp side padding and 8 dp top and bottom padding.
 */
package compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A full-width bar that lays its content out in a row, for a line of text with an action. */
@Composable
fun ActionContainer(content: @Composable RowScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth()) {
        // The content lambda runs in the Row's scope, so callers can use weight and align on their
        // items.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}
