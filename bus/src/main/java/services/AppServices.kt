/*
 * Provides a shared Retrofit client for the app's API, with Gson conversion, built against the
 * base address current at the time of the call. getInstance is synchronized and builds a new
 * client whenever the base has changed since the last build.
 */
package services

import network.ApiUrls
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's API server (news, update notices, tracked buses, bus positions, routes with their
 * line), at [ApiUrls.base].
 */
class AppServices private constructor(base: String) {
    /**
     * Retrofit requires a base URL that ends in a slash, and relative endpoint paths resolve under
     * it.
     */
    private val api: BusApi = Retrofit.Builder()
        .baseUrl("$base/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(BusApi::class.java)

    fun getApi(): BusApi = api

    companion object {
        private var instance: AppServices? = null
        private var instanceBase: String? = null

        /** The services for the current base; a changed setting makes new ones. */
        @JvmStatic
        @Synchronized
        fun getInstance(): AppServices {
            val base = ApiUrls.base
            if (instance == null || instanceBase != base) {
                instance = AppServices(base)
                instanceBase = base
            }
            return instance!!
        }
    }
}
