/*
 * Blocking client for the loyalty endpoints. Every public call goes through call, which sends the
 * request to base/loyalty/path with the URL-encoded user as a query parameter and the account's
 * auth header, and returns a 200 body as text. Gson then maps that text onto the model classes.
 * Any status other than 200 becomes a LoyaltyException. It carries the server's error message and
 * code when the error body parses, and the HTTP status otherwise.
 */
package network

import android.content.Context
import com.google.gson.Gson
import com.quatador.mobile.client.android.abu.bus.model.loyalty.Challenges
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionResult
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyError
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyException
import com.quatador.mobile.client.android.abu.bus.model.loyalty.SystemTotal
import com.quatador.mobile.platform.phoenix.core.Account
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import tree.Tree

/**
 * The loyalty programme's server on the app's API server (ApiUrls.base): joining, the actions
 * (watering, the daily check-in), the tree being grown, the collection and the points, each for
 * the signed-in [Account]. An answer with the server's error is a [LoyaltyException]; calls block.
 */
class LoyaltyApi(private val context: Context, private val account: Account) {
    private val gson = Gson()

    /**
     * These shapes exist only to unwrap the collection answer. collection() keeps each entry's
     * tree and drops its treeCount.
     */
    private class Collection(val trees: List<CollectionEntry>)
    private class CollectionEntry(val treeCount: Int, val tree: Tree)

    fun join() {
        // The answer body is read and discarded; only a non-200 answer has an effect, by throwing.
        call("POST", "join", null)
    }

    fun doAction(metadata: String): DoActionResult =
        gson.fromJson(call("POST", "doAction", gson.toJson(DoActionPayload(metadata))), DoActionResult::class.java)

    fun challenges(): Challenges = gson.fromJson(call("GET", "challenges", null), Challenges::class.java)

    /** Each tree of the programme with how many of it the member has grown. */
    fun collection(): List<Tree> =
        gson.fromJson(call("GET", "collection", null), Collection::class.java).trees.map { it.tree }

    /**
     * Null when the answer has no systemTotal.
     */
    fun points(): Int? = gson.fromJson(call("GET", "points", null), SystemTotal::class.java).systemTotal

    /** The programme's terms page for the member, where agreeing is recorded. */
    fun termsUrl(): String = "${ApiUrls.base}/loyalty/terms/${user()}"

    /**
     * Falls back to the user name when the account has no user ID. Form encoding turns a space
     * into a plus sign and escapes an ampersand, so neither breaks the query.
     */
    private fun user(): String = URLEncoder.encode(account.userId ?: account.userName, "UTF-8")

    private fun call(method: String, path: String, body: String?): String {
        val connection = URL("${ApiUrls.base}/loyalty/$path?user=${user()}").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Without an auth header from the account, the request is sent with no Authorization.
            account.getAuthHeader(context)?.let { connection.setRequestProperty("Authorization", it) }
            if (body != null) {
                // doOutput must be set before the output stream is opened. With a body present,
                // the request is sent once the body has been written.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes the JSON as UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // errorStream can be null when there is no error body, which gives null text.
                val text = connection.errorStream?.use { String(it.readBytes()) }
                // runCatching covers a body that is not JSON. Null text makes fromJson return
                // null, so error is null and the HTTP status is used.
                val error = runCatching { gson.fromJson(text, LoyaltyError::class.java)?.error }.getOrNull()
                // For example, a 403 with no parsable error gives LoyaltyException with the
                // message "HTTP 403" and a null code.
                throw LoyaltyException(error?.message ?: "HTTP ${connection.responseCode}", error?.code)
            }
            return connection.inputStream.use { String(it.readBytes()) }
        } finally {
            // Runs on every path: after the body is read, and after the exception is built.
            connection.disconnect()
        }
    }
}
