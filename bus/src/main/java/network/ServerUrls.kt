/*
 * Builds the URLs of the bus data server from a base that is read from the system property on
 * every call, and fetches any URL's body over HttpURLConnection. fetch is also the transport that
 * PlaceApi and TransitApi use. It sends a GET, or a POST of a JSON body, and reads the whole
 * answer into memory.
 */
package network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The bus data server: the current data release's hash, each release's databases, and the routes
 * one by one with their hash list. The base is the setting bus.update.base, else the server itself.
 */
object ServerUrls {
    /**
     * With the property unset, the built-in server is used. The value is read again on every call.
     */
    private val base: String get() = System.getProperty("bus.update.base") ?: "https://update.bus.example"

    @JvmStatic
    fun hashUrl(): String = "$base/hash"

    /** The folder of the data release [hash]: its versions and each region's database. */
    @JvmStatic
    fun buildUrl(hash: String): String = "$base/db/$hash"

    @JvmStatic
    fun hashListUrl(): String = "$base/routes/hashes"

    @JvmStatic
    fun routeUrl(routeKey: Int): String = "$base/routes/$routeKey"

    /** The body of a GET, or of a POST of [body] when one is given; an answer other than 200 is an IOException. */
    @JvmStatic
    @JvmOverloads
    fun fetch(url: String, body: String? = null): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Setting doOutput makes HttpURLConnection switch its default GET to POST, so passing
            // a body turns the request into a POST.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written as UTF-8, matching the charset declared in Content-Type.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Any status other than 200, including 204 or 304, throws with the status and URL.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            // The whole body is read into one array, whatever its size.
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs after the body is read and also after a throw.
            connection.disconnect()
        }
    }
}
