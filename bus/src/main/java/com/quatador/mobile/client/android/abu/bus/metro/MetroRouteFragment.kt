package com.quatador.mobile.client.android.abu.bus.metro

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.TransitApi
import org.json.JSONArray

/**
 * A city's metro lines (the transit API's metro/{city}): a display tab per line, listing its
 * stations; the station nearest the position given is marked.
 */
open class MetroRouteFragment : MetroFragment() {
    private class Station(val name: String, val latitude: Double, val longitude: Double)
    private class Line(val name: String, val stations: List<Station>)

    private var lines: List<Line> = emptyList()
    private var selected = 0
    private var location: Location? = null
    private var tab: MetroTab? = null
    private lateinit var status: TextView
    private lateinit var list: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_metro_route, container, false)
        status = view.findViewById(R.id.metro_status)
        list = view.findViewById(R.id.metro_station_list)
        arguments?.takeIf { it.containsKey(KEY_LAT) }?.let {
            location = Location("metro").apply { latitude = it.getDouble(KEY_LAT); longitude = it.getDouble(KEY_LNG) }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        reload()
    }

    /** Loads the city's lines again (once the view is there). */
    fun reload() {
        val city = city() ?: return
        view ?: return
        status.setText(R.string.metro_loading)
        status.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                runCatching { parse(TransitApi.get("metro/$city?lang=${TransitApi.lang()}").getJSONArray("lines")) }.getOrNull()
            }
            lines = loaded.orEmpty()
            status.setText(R.string.metro_no_data)
            status.visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
            selected = 0
            tab?.let { attachTab(it) }
            show()
        }
    }

    fun updateLocation(location: Location) {
        this.location = location
        if (view != null) show()
    }

    override fun selectTab(position: Int) {
        selected = position
        if (view != null) show()
    }

    override fun attachTab(tab: MetroTab) {
        this.tab = tab
        tab.setTabs(MetroTabItems(lines.map { it.name }, selected))
    }

    private fun show() {
        val stations = lines.getOrNull(selected)?.stations.orEmpty()
        val here = location
        val nearest = if (here == null) null else stations.minByOrNull {
            FloatArray(1).also { d -> Location.distanceBetween(here.latitude, here.longitude, it.latitude, it.longitude, d) }[0]
        }
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            stations.map { if (it === nearest) getString(R.string.metro_nearest, it.name) else it.name })
    }

    private fun parse(array: JSONArray): List<Line> = (0 until array.length()).map { i ->
        val line = array.getJSONObject(i)
        val stations = line.getJSONArray("stations")
        Line(line.getString("name"), (0 until stations.length()).map { j ->
            val s = stations.getJSONObject(j)
            Station(s.getString("name"), s.getDouble("lat"), s.getDouble("lon"))
        })
    }

    companion object {
        private const val KEY_LAT = "key_latitude"
        private const val KEY_LNG = "key_longitude"

        fun create(city: String): MetroRouteFragment = MetroRouteFragment().apply { arguments = bundleOf(KEY_CITY to city) }

        fun createWithLocation(city: String, lng: Double, lat: Double): MetroRouteFragment =
            MetroRouteFragment().apply { arguments = bundleOf(KEY_CITY to city, KEY_LAT to lat, KEY_LNG to lng) }
    }
}

/** Taoyuan's airport metro: its lines as for the other cities. */
class TymetroFragment : MetroRouteFragment() {
    companion object {
        fun create(city: String): TymetroFragment = TymetroFragment().apply { arguments = bundleOf(KEY_CITY to city) }
    }
}
