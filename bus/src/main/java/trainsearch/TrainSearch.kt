package trainsearch

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity.DateTimeString
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity.DialogType
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultActivity.SearchCondition
import model.TrainStation
import model.TrainTimeType
import railwayui.SignInCallback
import java.util.Calendar

/** The train schedule search screen. */
object TrainSearch {
    /**
     * Origin, destination, date and time, departure or arrival, the search button and the history.
     * Each control's label goes to [sendClick]; a search of two stations to [onSearch].
     */
    @Composable
    fun Screen(viewModel: SignInCallback, sendClick: (String) -> Unit, onSearch: (SearchCondition) -> Unit) {
        var dialog by remember { mutableStateOf(DialogType.None) }
        val context = LocalContext.current
        val time = DateTimeString(viewModel.timeMillis)
        Column(Modifier.fillMaxSize().padding(top = 56.dp)) {
            Field(stringResource(R.string.train_origin), viewModel.origin?.name) {
                sendClick("origin")
                dialog = if (viewModel.stations == null) DialogType.StationDataError else DialogType.OriginStationPicker
            }
            TextButton(onClick = { sendClick("swap"); viewModel.swap() }) { Text(stringResource(R.string.train_swap)) }
            Field(stringResource(R.string.train_destination), viewModel.destination?.name) {
                sendClick("destination")
                dialog = if (viewModel.stations == null) DialogType.StationDataError else DialogType.DestinationStationPicker
            }
            Field(stringResource(R.string.train_date_time), "${time.dateString} ${time.timeString}") {
                sendClick("datetime")
                dialog = DialogType.DateTimePicker
            }
            Row {
                TrainTimeType.values().forEach { type ->
                    TextButton(onClick = { sendClick(type.name.lowercase()); viewModel.timeType = type }) {
                        Text(stringResource(if (type == TrainTimeType.Departure) R.string.train_depart else R.string.train_arrive),
                            fontWeight = if (viewModel.timeType == type) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            Button(onClick = {
                sendClick("search")
                viewModel.search()?.let(onSearch)
            }, Modifier.fillMaxWidth().padding(16.dp)) { Text(stringResource(R.string.train_search)) }
            if (viewModel.history.isNotEmpty()) {
                Row {
                    Text(stringResource(R.string.train_history), Modifier.weight(1f).padding(16.dp, 8.dp), fontWeight = FontWeight.Bold)
                    TextButton(onClick = { dialog = DialogType.DeleteHistory }) { Text(stringResource(R.string.train_history_clear)) }
                }
            }
            LazyColumn {
                items(viewModel.history) { entry ->
                    Text("${entry.first.name} → ${entry.second.name}", Modifier.fillMaxWidth().clickable {
                        sendClick("history")
                        viewModel.pickHistory(entry)
                    }.padding(16.dp, 8.dp))
                    Divider()
                }
            }
        }
        when (dialog) {
            DialogType.OriginStationPicker, DialogType.DestinationStationPicker -> StationPicker(viewModel.stations.orEmpty(), { dialog = DialogType.None }) {
                if (dialog == DialogType.OriginStationPicker) viewModel.origin = it else viewModel.destination = it
                dialog = DialogType.None
            }
            DialogType.StationDataError -> AlertDialog(onDismissRequest = { dialog = DialogType.None },
                text = { Text(stringResource(R.string.railway_load_fail_message)) },
                confirmButton = { TextButton(onClick = { viewModel.reload(); dialog = DialogType.None }) { Text(stringResource(R.string.load_fail_try_agin)) } })
            DialogType.DeleteHistory -> AlertDialog(onDismissRequest = { dialog = DialogType.None },
                text = { Text(stringResource(R.string.train_history_clear_confirm)) },
                confirmButton = { TextButton(onClick = { viewModel.clearHistory(); dialog = DialogType.None }) { Text(stringResource(R.string.navi_btn_ok)) } })
            DialogType.DateTimePicker -> {
                dialog = DialogType.None
                val calendar = Calendar.getInstance().apply { timeInMillis = viewModel.timeMillis }
                DatePickerDialog(context, { _, year, month, day ->
                    calendar.set(year, month, day)
                    viewModel.timeMillis = calendar.timeInMillis
                    dialog = DialogType.TimePicker
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
            }
            DialogType.TimePicker -> {
                dialog = DialogType.None
                TimePickerDialog(context, { _, hour, minute ->
                    viewModel.timeMillis = Calendar.getInstance().apply {
                        timeInMillis = viewModel.timeMillis
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, minute)
                    }.timeInMillis
                }, time.hour, time.minute, true).show()
            }
            DialogType.None -> {}
        }
    }

    @Composable
    private fun Field(label: String, value: String?, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp)) {
            Text(label, Modifier.weight(1f))
            Text(value ?: stringResource(R.string.train_pick), fontWeight = FontWeight.Bold)
        }
        Divider()
    }

    @Composable
    private fun StationPicker(stations: List<TrainStation>, onDismiss: () -> Unit, onPick: (TrainStation) -> Unit) {
        AlertDialog(onDismissRequest = onDismiss, title = { Text(stringResource(R.string.railway_filter_docs)) }, text = {
            LazyColumn {
                items(stations) { station ->
                    Text(station.name, Modifier.fillMaxWidth().clickable { onPick(station) }.padding(8.dp))
                }
            }
        }, confirmButton = {})
    }
}
