package news

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import appbar.BusTopAppBar
import com.quatador.mobile.client.android.abu.bus.R

/** The breaking news screen's parts. */
object ThemeColors {
    /** Its top bar, titled with the screen's name. */
    val topBar: @Composable () -> Unit = { BusTopAppBar(title = stringResource(R.string.news_title)) }
}
