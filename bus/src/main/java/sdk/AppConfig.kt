/*
 * Holds the settings a host app hands the podcast library as one process-wide instance. init sets
 * it, and get reads it, failing with an error if init has not run.
 */
package sdk

import android.content.Context

/**
 * The podcast library's settings, handed in by the app that hosts it (init, before its service
 * or screens run): the app's context and name. The podcast API's address is the setting (system
 * property) podcast.api.base, by default https://podcast.example/api.
 */
class AppConfig private constructor(val context: Context, private val podcastApi: PodcastApi) {

    class PodcastApi(private val appName: String) {
        fun appName() = appName

        /**
         * The property is read on every call, so a value set later still takes effect.
         */
        fun baseUrl(): String = System.getProperty("podcast.api.base") ?: "https://podcast.example/api"
    }

    fun podcastApi() = podcastApi

    companion object {
        @Volatile
        private var instance: AppConfig? = null

        fun init(context: Context, appName: String) {
            // Keeps the application context rather than the given one, so the static instance does
            // not hold on to an activity passed in.
            instance = AppConfig(context.applicationContext, PodcastApi(appName))
        }

        fun get(): AppConfig = checkNotNull(instance) { "AppConfig.init was not called" }
    }
}
