package network

import org.json.JSONObject

/**
 * The app's transit API: trains, metro lines, bike stations and trip-bus lines, as JSON. The base
 * is the setting bus.api.base (the app's API server), else the server itself.
 */
object TransitApi {
    private val base: String get() = System.getProperty("bus.api.base") ?: "https://api.bus.example"

    /** The answer to GET [path] (e.g. "trains/stations?lang=zh"); an answer other than 200 is an IOException. */
    @JvmStatic
    fun get(path: String): JSONObject = JSONObject(String(ServerUrls.fetch("$base/$path"), Charsets.UTF_8))

    /** The language the API answers in: "zh" for Chinese, otherwise "en". */
    @JvmStatic
    fun lang(): String = if (common.Features.isChineseLocale()) "zh" else "en"
}
