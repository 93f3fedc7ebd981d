/*
 * Draws the title bar of the railway screens as one line of text across the full width, on the
 * theme's primary colour, with AppSpacing giving the side inset.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Spacing of the railway screens. */
object AppSpacing {
    fun medium() = 16.dp
}

/** A railway screen's title bar. */
@Composable
fun TrainTitle(text: String) {
    // The background comes before the padding in the chain, so the primary colour also fills the
    // 16 dp sides and the 12 dp above and below.
    Text(text, Modifier.fillMaxWidth().background(MaterialTheme.colors.primary).padding(AppSpacing.medium(), 12.dp),
        color = MaterialTheme.colors.onPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium)
}
