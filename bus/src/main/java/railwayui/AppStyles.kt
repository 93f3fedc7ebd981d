package railwayui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatador.mobile.client.android.abu.bus.R

/** Parts of the train schedule screen's frame. */
object AppStyles {
    /** The top bar's button to the station timetables. */
    val timetableButtonIcon: @Composable () -> Unit = { Text(stringResource(R.string.train_station_timetable)) }

    /** The bottom bar, the ad banner's place; this build has no ad service, so it is empty. */
    val bottomBar: @Composable () -> Unit = {}
}
