/*
 * Holds a dropdown's style and whether its menu is open; [expanded] is Compose state, so
 * composables that read it redraw when it changes.
 */
package dropdown

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** How a dropdown shows: [Simple.fillWidth], across the screen, or as wide as its text. */
sealed class DropdownStyle {
    data class Simple(val fillWidth: Boolean) : DropdownStyle()
}

/** Whether a dropdown's menu is open. */
class DropdownState(val style: DropdownStyle) {
    var expanded by mutableStateOf(false)
}
