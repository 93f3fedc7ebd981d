package report

import androidx.lifecycle.ViewModel
import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion
import com.quatador.mobile.client.android.abu.bus.model.RouteReportRating
import com.quatador.mobile.client.android.abu.bus.model.RouteReportResponse
import java.io.IOException

/**
 * A route's problem reports: the questions asked about a direction with the answers given so far,
 * and the user's rating sent. They live on the app's report server, which this build cannot
 * reach yet, so a fetch fails and a rating is not sent.
 */
class RouteReportViewModel : ViewModel() {

    enum class Result {
        SUCCESS,
        OVER_5_TIME,
        NOT_THE_TIME,
        OTHER_ERROR
    }

    /** The questions about [pathId] of [routeKey], and the answers given so far if any. */
    suspend fun fetchRouteReport(routeKey: Int, pathId: Int): kotlin.Result<Pair<RouteReportQuestion, RouteReportResponse?>> =
        kotlin.Result.failure(IOException("The report server for route $routeKey, path $pathId cannot be reached"))

    fun submitRating(rating: RouteReportRating, callback: (Result) -> Unit) {
        callback(Result.OTHER_ERROR)
    }
}
