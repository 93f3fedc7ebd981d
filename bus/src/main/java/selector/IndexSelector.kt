package selector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Reports the index of the screen's selected page to [onIndexChange]; a screen of one page, as the
 * tracker's, reports 0 once.
 */
@Composable
fun IndexSelector(selectedIndex: Int = 0, onIndexChange: (Int) -> Unit) {
    LaunchedEffect(selectedIndex) { onIndexChange(selectedIndex) }
}
