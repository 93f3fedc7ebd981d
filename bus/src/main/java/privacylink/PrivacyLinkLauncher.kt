/*
 * Fetches privacy-page links over HTTP on one background thread and delivers the outcome on the
 * main thread. Each public launcher fixes a page-type number and queues launch. launch calls
 * fetchLink, then posts either onSuccess or onFailure to the request's callback. Requests run one
 * at a time, in the order they are submitted.
 */
package privacylink

import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Asks the privacy backend for the link of one privacy page type (the privacy dashboard's pages,
 * numbered 1 to 13) for the request's user, and hands it to the request's callback. The backend
 * is the setting privacy.server, else https://privacy.example: POST /v1/links?type=N with
 * {guid, loginHint, brand} and the user's headers, answered with {"url"}.
 */
object PrivacyLinkLauncher {
    /**
     * A single thread, so requests never overlap and finish in the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic fun launchLinkType1(request: AuthRequest) = launch(request, 1)
    @JvmStatic fun launchLinkType2(request: AuthRequest) = launch(request, 2)
    @JvmStatic fun launchLinkType3(request: AuthRequest) = launch(request, 3)
    @JvmStatic fun launchLinkType4(request: AuthRequest) = launch(request, 4)
    @JvmStatic fun launchLinkType7(request: AuthRequest) = launch(request, 7)
    @JvmStatic fun launchLinkType8(request: AuthRequest) = launch(request, 8)
    @JvmStatic fun launchLinkType9(request: AuthRequest) = launch(request, 9)
    @JvmStatic fun launchLinkType10(request: AuthRequest) = launch(request, 10)
    @JvmStatic fun launchLinkType11(request: AuthRequest) = launch(request, 11)
    @JvmStatic fun launchLinkType13(request: AuthRequest) = launch(request, 13)

    private fun launch(request: AuthRequest, type: Int) {
        executor.execute {
            // The outcome is captured as a lambda, so only the callback runs on the main thread,
            // not the network work.
            val result: () -> Unit = try {
                val url = fetchLink(request, type);
                { request.callback?.onSuccess(AuthResponse(url)) }
            } catch (e: Exception) {
                { request.callback?.onFailure(e) }
            }
            // With a null callback, the posted lambda does nothing.
            main.post(result)
        }
    }

    private fun fetchLink(request: AuthRequest, type: Int): Uri {
        // A system property overrides the server; it is read again on every request.
        val base = System.getProperty("privacy.server") ?: "https://privacy.example"
        val connection = URL("$base/v1/links?type=$type").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Headers from the auth info are set as given; setting a name twice keeps the later
            // value.
            request.authInfo?.getAuthenticationHeaders()?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // putOpt skips null values, so a missing guid or login hint leaves its key out of the
            // body.
            val body = JSONObject().putOpt("guid", request.authInfo?.getGuid()).putOpt("loginHint", request.loginHint)
                .put("brand", request.brand)
            // The body is written before the response code is read, and reading the code is what
            // sends the request.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status other than 200, even another 2xx, becomes an IOException that reaches
            // onFailure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("privacy link type $type refused: HTTP ${connection.responseCode}")
            }
            // A reply without url makes getString throw, and that exception also reaches
            // onFailure.
            return Uri.parse(JSONObject(connection.inputStream.bufferedReader().readText()).getString("url"))
        } finally {
            // Placed in finally so the connection is released on failure as well.
            connection.disconnect()
        }
    }
}
