package services

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's API server (news, update notices, tracked buses, bus positions, routes with their
 * line). The base is the setting bus.api.base, else the server itself.
 */
class AppServices private constructor(base: String) {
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
            val base = System.getProperty("bus.api.base") ?: "https://api.bus.example"
            if (instance == null || instanceBase != base) {
                instance = AppServices(base)
                instanceBase = base
            }
            return instance!!
        }
    }
}
