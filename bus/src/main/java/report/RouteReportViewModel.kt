/*
 * Fetches a route direction's report questions and any earlier answers, and sends a rating. Both
 * calls go through ServerUrls on the IO dispatcher and turn any failure into a result instead of a
 * thrown exception. The fetch returns a kotlin Result to its suspending caller; the rating reports
 * through a callback on the view model's scope.
 */
package report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion
import com.quatador.mobile.client.android.abu.bus.model.RouteReportRating
import com.quatador.mobile.client.android.abu.bus.model.RouteReportResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiUrls
import network.ServerUrls

/**
 * A route's problem reports on the app's API server: the questions asked about a direction with
 * the answers given so far, and the user's rating sent.
 */
class RouteReportViewModel : ViewModel() {

    /**
     * Constant names must match the server's "result" strings exactly, since they are looked up
     * with valueOf.
     */
    enum class Result {
        SUCCESS,
        OVER_5_TIME,
        NOT_THE_TIME,
        OTHER_ERROR
    }

    private val gson = Gson()

    /** The questions about [pathId] of [routeKey], and the answers given so far if any. */
    suspend fun fetchRouteReport(routeKey: Int, pathId: Int): kotlin.Result<Pair<RouteReportQuestion, RouteReportResponse?>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The body must be a JSON object with a "question" member; a missing "response"
                // gives a null second value.
                val report = gson.fromJson(String(ServerUrls.fetch(ApiUrls.reportUrl(routeKey, pathId))), JsonObject::class.java)
                gson.fromJson(report.get("question"), RouteReportQuestion::class.java) to
                    report.get("response")?.let { gson.fromJson(it, RouteReportResponse::class.java) }
            }
        }

    /** Sends the rating; [callback] gets how the server took it, [Result.OTHER_ERROR] when it could not be reached. */
    fun submitRating(rating: RouteReportRating, callback: (Result) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val answer = gson.fromJson(String(ServerUrls.fetch(ApiUrls.ratingUrl(), gson.toJson(rating))), JsonObject::class.java)
                    // A missing "result" member or an unknown value throws inside runCatching and
                    // ends as OTHER_ERROR.
                    Result.valueOf(answer.get("result").asString)
                }
            }
            // Runs back on the launching coroutine's context, not on IO.
            callback(result.getOrDefault(Result.OTHER_ERROR))
        }
    }
}
