package network

import org.json.JSONObject

/** The app's API server's transit answers (ApiUrls.base): trains, metro lines, bike stations and trip-bus lines, as JSON. */
object TransitApi {

    /** The answer to GET [path] (e.g. "trains/stations?lang=zh"); an answer other than 200 is an IOException. */
    @JvmStatic
    fun get(path: String): JSONObject = JSONObject(String(ServerUrls.fetch("${ApiUrls.base}/$path"), Charsets.UTF_8))

    /** The language the API answers in: "zh" for Chinese, otherwise "en". */
    @JvmStatic
    fun lang(): String = if (common.Features.isChineseLocale()) "zh" else "en"
}
