/*
 * Blocking client for the place endpoints. Each call builds a path on ApiUrls.base and fetches it
 * with ServerUrls.fetch, so any status other than 200 is an IOException. The body is decoded as
 * UTF-8 and mapped with Gson. Directions use their own Gson, which reads the maps client's
 * Duration and turns time objects into Joda DateTimes. Query text is URL-encoded, while
 * coordinates are inserted as Kotlin prints a Double.
 */
package network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.maps.internal.DurationAdapter
import com.google.maps.model.Duration
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import com.quatador.mobile.client.android.abu.bus.model.GossipAPIData
import java.net.URLEncoder
import java.util.Locale
import org.joda.time.DateTime

/**
 * The bus app's place server: the stops near a point grouped by name, a place's stops, the bus
 * plans between two points, place suggestions and the places near a point, on the app's API server
 * (ApiUrls.base). Calls block: run them off the main thread.
 */
object PlaceApi {
    private val gson = Gson()

    /** Reads the directions JSON: durations as the maps client does, times from their epoch seconds. */
    private val directionsGson = GsonBuilder()
        .registerTypeAdapter(Duration::class.java, DurationAdapter())
        .registerTypeAdapter(DateTime::class.java, JsonDeserializer { json, _, _ -> DateTime(json.asJsonObject["value"].asLong * 1000) })
        .create()

    /** A stop of a route's path at a place. */
    data class PlaceStop(
        val routeKey: Int,
        val routeName: String,
        val pathId: Int,
        val pathName: String,
        val stopId: Int,
        val stopName: String,
        val lat: Double,
        val lon: Double,
    )

    /** The stops of one name near the point asked, at their mean position. */
    data class Location(val name: String, val lat: Double, val lon: Double, val stops: List<PlaceStop>)

    data class NearbyPlace(val id: String, val name: String, val lat: Double, val lng: Double, val address: String)

    /**
     * Wrappers that match the top-level JSON objects; the public calls unwrap them.
     */
    private class Locations(val locations: List<Location>)
    private class Places(val places: List<NearbyPlace>)

    /**
     * For example, lat 25.03 and lon 121.56 give nearby?lat=25.03&lon=121.56.
     */
    fun nearby(lat: Double, lon: Double): List<Location> =
        get<Locations>("nearby?lat=$lat&lon=$lon").locations

    /** The stops named [name] near the point; empty for a name that has none there. */
    fun passby(name: String, lat: Double, lon: Double): List<Location> =
        get<Locations>("passby?name=${encode(name)}&lat=$lat&lon=$lon").locations

    /** The bus plans from one point to another, leaving at [departureSeconds] (epoch seconds). */
    fun directions(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double, departureSeconds: Long): DirectionResponse =
        directionsGson.fromJson(
            text("directions?origin=$fromLat,$fromLon&destination=$toLat,$toLon&departure_time=$departureSeconds" +
                "&language=${Locale.getDefault().toLanguageTag()}"),
            DirectionResponse::class.java,
        )

    /**
     * The reified get takes its result type from this declared return type.
     */
    fun autocomplete(query: String, lat: Double, lon: Double): GossipAPIData =
        get("autocomplete?q=${encode(query)}&ll=$lat,$lon")

    fun places(lat: Double, lon: Double): List<NearbyPlace> = get<Places>("places?lat=$lat&lon=$lon").places

    /**
     * Form encoding turns a space into a plus sign, so "Main St" is sent as Main+St.
     */
    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    /**
     * Calls ServerUrls.fetch without a body, so every request here is a GET.
     */
    private fun text(path: String) = String(ServerUrls.fetch("${ApiUrls.base}/$path"), Charsets.UTF_8)

    /**
     * Inline and reified, so T::class.java is the concrete type at each call site.
     */
    private inline fun <reified T> get(path: String): T = gson.fromJson(text(path), T::class.java)
}
