package appbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.AppBarDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import theme.TopAppBarStyle

/** The app's top bar: its title, or the actions alone when it has none (the route search's field). */
@Composable
fun BusTopAppBar(
    title: String = "",
    modifier: Modifier = Modifier,
    style: TopAppBarStyle = TopAppBarStyle.default(),
    elevation: Dp = AppBarDefaults.TopAppBarElevation,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    val background = style.background ?: MaterialTheme.colors.primarySurface()
    TopAppBar(
        title = { if (title.isNotEmpty()) Text(title) },
        modifier = modifier,
        navigationIcon = navigationIcon,
        actions = actions,
        backgroundColor = background,
        contentColor = style.content ?: contentColorFor(background),
        elevation = elevation
    )
}

private fun androidx.compose.material.Colors.primarySurface() = if (isLight) primary else surface
