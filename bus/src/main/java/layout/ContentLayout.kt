/*
 * Pads content above the navigation bar plus a configured extra, and reports that padding in
 * pixels to the caller.
 */
package layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import config.LayoutConfig

/**
 * A screen's content above the navigation bar; reports the height below the content in pixels
 * ([onSelected]), where snackbars go.
 */
@Composable
fun ContentLayout(config: LayoutConfig, onSelected: (Int) -> Unit, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // Both parts are summed in pixels: e.g. a 48 px navigation bar plus 16 dp at density 2 gives
    // 80 px.
    val bottom = WindowInsets.navigationBars.getBottom(density) + with(density) { config.bottomPaddingDp.dp.roundToPx() }
    // Keyed on bottom, so onSelected runs on first composition and again only when the value
    // changes.
    LaunchedEffect(bottom) { onSelected(bottom) }
    // Converted back to dp for the padding, so the padding matches the reported pixel height.
    Box(Modifier.padding(bottom = with(density) { bottom.toDp() })) {
        content()
    }
}
