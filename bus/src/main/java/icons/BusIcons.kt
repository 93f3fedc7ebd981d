/*
 * Compose icon helpers: a back icon composable and the Material vectors for edit and delete.
 */
package icons

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icons in Compose screens. */
object BusIcons {
    /**
     * The back icon's content description is fixed English text, not a string resource.
     */
    @Composable
    fun Back() = Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
}

val EditIcon: ImageVector = Icons.Filled.Edit

val DeleteIcon: ImageVector = Icons.Filled.Delete
