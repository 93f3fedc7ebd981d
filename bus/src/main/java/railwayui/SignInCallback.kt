/*
 * Keeps the train search form as Compose state that screens read and write directly. Stations load
 * off the main thread at construction. The device position and the station list may arrive in
 * either order; each calls pickNearest, so the origin is filled by whichever comes second. Each
 * accepted search goes to the front of the history, which is saved as JSON in shared preferences
 * and read back when the model is built.
 */
package railwayui

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.railway.TrainRepository
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultActivity.SearchCondition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.TrainStation
import model.TrainTimeType
import org.json.JSONArray
import org.json.JSONObject

/**
 * The train schedule search: the stations, the origin (the station nearest the device until one is
 * picked), the destination, the date and time, whether that is the departure's or the arrival's,
 * and the searches made before (the newest first, at most [HISTORY_SIZE]).
 */
class SignInCallback(application: Application) : AndroidViewModel(application) {
    /**
     * The history lives in its own private preferences file, as one JSON array string under
     * KEY_HISTORY.
     */
    private val preferences = application.getSharedPreferences("train_search", Context.MODE_PRIVATE)

    /**
     * Null while the first load runs and after a failed load, since a failure writes null over any
     * earlier list.
     */
    var stations by mutableStateOf<List<TrainStation>?>(null)
        private set
    var loadFailed by mutableStateOf(false)
        private set
    var origin by mutableStateOf<TrainStation?>(null)
    var destination by mutableStateOf<TrainStation?>(null)
    var timeMillis by mutableLongStateOf(System.currentTimeMillis())
    var timeType by mutableStateOf(TrainTimeType.Departure)
    /**
     * Read once, synchronously, while the model is built; after that only search and clearHistory
     * change it, and both write it back.
     */
    var history by mutableStateOf(readHistory())
        private set
    /**
     * Plain field, not Compose state: it only feeds pickNearest and is never shown.
     */
    private var location: Location? = null

    init {
        reload()
    }

    fun reload() {
        // Cleared before the launch so a retry stops showing the failure while the load runs.
        loadFailed = false
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { TrainRepository.stations().stations } }
            stations = result.getOrNull()
            loadFailed = result.isFailure
            // Called after the load because the location may already have come while the stations
            // were still null.
            pickNearest()
        }
    }

    /** The device's position: the origin becomes the nearest station unless one was picked. */
    fun setLocation(location: Location) {
        this.location = location
        pickNearest()
    }

    /**
     * Does nothing until both a location and stations are known, and never overrides an origin
     * already set. Location.distanceBetween writes the distance in metres into slot 0 of the
     * array. An empty station list gives a null origin.
     */
    private fun pickNearest() {
        val here = location ?: return
        if (origin != null) return
        origin = stations?.minByOrNull {
            FloatArray(1).also { d -> Location.distanceBetween(here.latitude, here.longitude, it.latitude, it.longitude, d) }[0]
        }
    }

    fun swap() {
        // destination is read first, then also() sets destination to the old origin; origin A and
        // destination B become origin B and destination A.
        origin = destination.also { destination = origin }
    }

    /** The search of the stations picked, kept in the history; null unless two different stations are picked. */
    fun search(): SearchCondition? {
        val from = origin ?: return null
        val to = destination ?: return null
        if (from.id == to.id) return null
        val condition = SearchCondition(from.id, from.name, to.id, to.name, timeMillis, timeType)
        // Only the same direction counts as a duplicate. With history [(B,C),(A,B)], searching A
        // to B gives [(A,B),(B,C)], while B to A adds a new entry. take() drops the oldest once
        // there are more than five.
        history = (listOf(from to to) + history.filterNot { it.first.id == from.id && it.second.id == to.id }).take(HISTORY_SIZE)
        writeHistory()
        return condition
    }

    /**
     * Fills only the two stations; time and time type stay as they are, and no search runs.
     */
    fun pickHistory(entry: Pair<TrainStation, TrainStation>) {
        origin = entry.first
        destination = entry.second
    }

    fun clearHistory() {
        history = emptyList()
        writeHistory()
    }

    private fun readHistory(): List<Pair<TrainStation, TrainStation>> {
        val array = JSONArray(preferences.getString(KEY_HISTORY, "[]"))
        return (0 until array.length()).map { array.getJSONObject(it).let { e -> station(e.getJSONObject("from")) to station(e.getJSONObject("to")) } }
    }

    private fun writeHistory() {
        // Each entry becomes {"from": station, "to": station}, the shape readHistory parses.
        val array = JSONArray(history.map { JSONObject().put("from", json(it.first)).put("to", json(it.second)) })
        preferences.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    /**
     * Only these four fields are stored, the ones station() reads back.
     */
    private fun json(station: TrainStation) = JSONObject().put("id", station.id).put("name", station.name)
        .put("lat", station.latitude).put("lon", station.longitude)

    /**
     * Rebuilt stations carry only id, name and coordinates; the other fields get empty strings and
     * 0.
     */
    private fun station(json: JSONObject) = TrainStation(json.getString("id"), json.getString("name"), "", "", 0,
        json.getDouble("lat"), json.getDouble("lon"))

    companion object {
        const val HISTORY_SIZE = 5
        private const val KEY_HISTORY = "history"
    }
}
