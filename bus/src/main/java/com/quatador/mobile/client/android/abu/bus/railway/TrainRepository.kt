/*
 * Blocking reads of the transit API's railway endpoints. Each call maps one JSON answer into model
 * objects using the org.json getters, which throw on any missing or mistyped field. stations
 * builds the full station list first and then resolves each region's station ids against it; the
 * other calls each map a single array.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import model.Timetable
import model.TrainData
import model.TrainInfo
import model.TrainRegion
import model.TrainStation
import model.TrainStop
import model.TrainTimeType
import model.TrainTrip
import network.TransitApi
import org.json.JSONArray
import org.json.JSONObject

/** The railway's data from the transit API's trains/; each call blocks and throws on failure. */
object TrainRepository {
    fun stations(lang: String = TransitApi.lang()): TrainData {
        // Every call takes lang from TransitApi unless one is passed in, so results follow the
        // app's language by default.
        val json = TransitApi.get("trains/stations?lang=$lang")
        val stations = json.getJSONArray("stations").objects().map {
            // The fourth field is always an empty string here, whatever the answer holds.
            TrainStation(it.getString("id"), it.getString("name"), it.getString("englishName"), "",
                it.getInt("level"), it.getDouble("lat"), it.getDouble("lon"))
        }
        val regions = json.getJSONArray("regions").objects().map { region ->
            val ids = region.getJSONArray("stations")
            // Ids with no matching station are dropped and the rest keep the region's order; each
            // lookup scans the whole station list.
            TrainRegion(region.getString("name"), (0 until ids.length()).mapNotNull { i -> stations.firstOrNull { it.id == ids.getString(i) } })
        }
        return TrainData(stations, regions)
    }

    /** The trains stopping at the station on [date] (yyyyMMdd), by departure. */
    fun timetable(stationId: String, date: String, lang: String = TransitApi.lang()): List<Timetable> =
        TransitApi.get("trains/timetable?station=$stationId&date=$date&lang=$lang").getJSONArray("timetables").objects().map {
            // Each field is copied as the string the API sends, with no parsing of times or
            // colours.
            Timetable(it.getString("trainId"), it.getString("type"), it.getString("color"), it.getString("destination"),
                it.getString("arrival"), it.getString("departure"))
        }

    fun info(trainId: String, lang: String = TransitApi.lang()): TrainInfo {
        val json = TransitApi.get("trains/info?train=$trainId&lang=$lang")
        // A missing remark or stop field throws, failing the whole call rather than leaving the
        // field empty.
        return TrainInfo(json.getString("trainId"), json.getString("name"), json.getString("remark"),
            json.getJSONArray("stops").objects().map {
                TrainStop(it.getString("stationId"), it.getString("stationName"), it.getString("arrival"), it.getString("departure"))
            })
    }

    /** The trains from [from] to [to] on [date] (yyyyMMdd) leaving after, or arriving before, [time] (HH:mm). */
    fun search(from: String, to: String, date: String, time: String, type: TrainTimeType, lang: String = TransitApi.lang()): List<TrainTrip> =
        TransitApi.get("trains/search?from=$from&to=$to&date=$date&time=$time&type=${type.name.lowercase()}&lang=$lang")
            .getJSONArray("trains").objects().map {
                TrainTrip(it.getString("trainNo"), it.getString("type"), it.getString("color"), it.getString("departure"),
                    it.getString("arrival"), it.getInt("duration"), it.getInt("delay"))
            }

    /**
     * Turns the array into a list so that map can run over it; getJSONObject throws if an element
     * is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
