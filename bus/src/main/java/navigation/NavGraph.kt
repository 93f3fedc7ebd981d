package navigation

import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatador.mobile.client.android.abu.bus.R

/** The airport-bus screen's parts. */
object NavGraph {
    /** The screen's top bar, with its title. */
    fun topBar(): @Composable () -> Unit = {
        TopAppBar(title = { Text(stringResource(R.string.airport_bus_title)) })
    }
}
