/*
 * A Compose colour picker in which ColorPicker shows two fixed five-colour palettes, and Swatches
 * draws each palette as a row of tappable circles. A pick in one row is reported together with the
 * other row's current colour, so the caller always receives a full primary and secondary pair. The
 * caller owns both colour states and must update them for the ring to move to the picked circle.
 */
package colorscreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R

object Breadcrumbs {

    /**
     * Each palette has five fixed colours, and their order sets the index in each circle's test
     * tag.
     */
    private val primaryPalette = listOf(Color(0xFF1565C0), Color(0xFF2E7D32), Color(0xFFC62828), Color(0xFF6A1B9A), Color(0xFF37474F))
    private val secondaryPalette = listOf(Color(0xFFFF8F00), Color(0xFF00ACC1), Color(0xFFF06292), Color(0xFF9CCC65), Color(0xFFFFD54F))

    /**
     * The app colour picker: a row of primary and a row of secondary colours, the current ones
     * ringed; a pick reports both colours. Reset goes back to the theme's colours.
     */
    @Composable
    fun ColorPicker(
        primary: State<Color>,
        secondary: State<Color>,
        onColorsPicked: (Color, Color) -> Unit,
        onReset: () -> Unit
    ) {
        Surface {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.colors_primary))
                // secondary.value is read at tap time, so a primary pick pairs with whatever
                // secondary colour is current then.
                Swatches("primary", primaryPalette, primary.value) { onColorsPicked(it, secondary.value) }
                Text(stringResource(R.string.colors_secondary))
                Swatches("secondary", secondaryPalette, secondary.value) { onColorsPicked(primary.value, it) }
                TextButton(onClick = onReset) { Text(stringResource(R.string.colors_reset)) }
            }
        }
    }

    @Composable
    private fun Swatches(name: String, palette: List<Color>, current: Color, onPick: (Color) -> Unit) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only exact equality draws the 3 dp ring, so a current colour outside the palette
            // leaves every circle unringed. The padding after the border leaves a 4 dp gap between
            // the ring and the filled circle. Tags run primary0 to primary4 and secondary0 to
            // secondary4.
            palette.forEachIndexed { index, color ->
                Box(
                    modifier = Modifier.size(40.dp)
                        .border(if (color == current) 3.dp else 0.dp, Color.Black, CircleShape)
                        .padding(4.dp)
                        .background(color, CircleShape)
                        .clickable { onPick(color) }
                        .testTag("$name$index")
                )
            }
        }
    }
}
