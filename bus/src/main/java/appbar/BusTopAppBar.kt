/*
 * Wraps the material TopAppBar with the app's style defaults. Colours come from the style and fall
 * back to the theme, and a back callback becomes a back-arrow icon when no icon is given.
 */
package appbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.AppBarDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import icons.BusIcons
import theme.TopAppBarStyle

/** The app's top bar: its title, or the actions alone when it has none (the route search's field). */
@Composable
fun BusTopAppBar(
    title: String = "",
    modifier: Modifier = Modifier,
    style: TopAppBarStyle = TopAppBarStyle.default(),
    elevation: Dp = AppBarDefaults.TopAppBarElevation,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    onBack: (() -> Unit)? = null
) {
    // Without a style background, the bar uses primary in a light theme and surface in a dark one,
    // and the content colour is then derived from that background.
    val background = style.background ?: MaterialTheme.colors.primarySurface()
    // An empty title draws nothing in the title slot, which leaves the bar to the actions.
    TopAppBar(
        title = { if (title.isNotEmpty()) Text(title) },
        modifier = modifier,
        // A back handler without an icon of its own gets the back arrow.
        navigationIcon = navigationIcon ?: onBack?.let { { IconButton(onClick = it) { BusIcons.Back() } } },
        actions = actions,
        backgroundColor = background,
        contentColor = style.content ?: contentColorFor(background),
        elevation = elevation
    )
}

private fun androidx.compose.material.Colors.primarySurface() = if (isLight) primary else surface
