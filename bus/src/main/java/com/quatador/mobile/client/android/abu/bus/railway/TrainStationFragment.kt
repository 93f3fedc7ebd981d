package com.quatador.mobile.client.android.abu.bus.railway

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.quatador.mobile.client.android.abu.bus.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Timetable
import java.util.Date

/** A station's page of the railway screen: the trains leaving it on the date, by departure; a row opens the train. */
class TrainStationFragment : Fragment() {
    interface Listener {
        fun onTimetableClicked(stationId: String, timetable: Timetable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_train_station, container, false)
        val stationId = requireArguments().getString(KEY_ID, "")
        val status = view.findViewById<TextView>(R.id.station_status)
        val list = view.findViewById<ListView>(R.id.timetable_list)
        status.text = getString(R.string.railway_station_header, requireArguments().getString(KEY_NAME), requireArguments().getString(KEY_ENGLISH_NAME))
        viewLifecycleOwner.lifecycleScope.launch {
            val date = RailwayUtils.formatDate(Date(requireArguments().getLong(KEY_DATE)))
            val result = withContext(Dispatchers.IO) { runCatching { TrainRepository.timetable(stationId, date) } }
            val timetables = result.getOrDefault(emptyList())
            if (timetables.isEmpty()) status.setText(if (result.isFailure) R.string.railway_load_fail_message else R.string.railway_no_train)
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, timetables.map {
                getString(R.string.railway_timetable_row, it.departure, it.type, it.trainId, it.destination)
            })
            list.setOnItemClickListener { _, _, position, _ ->
                (activity as? Listener)?.onTimetableClicked(stationId, timetables[position])
            }
        }
        return view
    }

    class Factory {
        fun newInstance(date: Date, id: String, name: String, englishName: String, subtitle: String): TrainStationFragment =
            TrainStationFragment().apply {
                arguments = bundleOf(KEY_DATE to date.time, KEY_ID to id, KEY_NAME to name, KEY_ENGLISH_NAME to englishName, KEY_SUBTITLE to subtitle)
            }
    }

    companion object {
        private const val KEY_DATE = "date"
        private const val KEY_ID = "station_id"
        private const val KEY_NAME = "name"
        private const val KEY_ENGLISH_NAME = "english_name"
        private const val KEY_SUBTITLE = "subtitle"

        val factory = Factory()
    }
}
