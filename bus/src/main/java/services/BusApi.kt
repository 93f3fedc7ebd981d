/*
 * Declares the API server's endpoints as a Retrofit interface. Most calls suspend and return the
 * parsed body, and each tracker change returns the updated tracker list. The bus position call
 * alone returns a plain Call, so its caller decides whether to execute or enqueue it and reads the
 * status code itself.
 */
package services

import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.BreakingPagination
import notifications.UpdateNotices
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tracker.TrackerList
import tracker.TrackerRequest
import tracking.BusPrediction
import viewmodel.RouteLine

/** The calls of the app's API server (see [AppServices]). */
interface BusApi {
    /** The news stream's first page. */
    @GET("news")
    suspend fun news(): BreakingNews

    /** The page after the one whose pagination is given. */
    @POST("news")
    suspend fun news(@Body pagination: BreakingPagination): BreakingNews

    @GET("notices")
    suspend fun notices(): UpdateNotices

    @GET("trackers")
    suspend fun trackers(): TrackerList

    /** Adds the bus, or renames it when already tracked. */
    @POST("trackers")
    suspend fun saveTracker(@Body tracker: TrackerRequest): TrackerList

    @DELETE("trackers/{busId}")
    suspend fun deleteTracker(@Path("busId") busId: String): TrackerList

    @DELETE("trackers")
    suspend fun deleteTrackers(): TrackerList

    /** Where the bus is now; a 404 when it is not running. */
    @GET("buses/{busId}")
    fun bus(@Path("busId") busId: String): Call<BusPrediction>

    /**
     * The language is sent as the lang query parameter.
     */
    @GET("routes/{routeId}")
    suspend fun route(@Path("routeId") routeId: Int, @Query("lang") lang: String): RouteLine
}
