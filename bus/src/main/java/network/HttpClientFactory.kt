/*
 * Builds an OkHttp client with 30-second connect, read and write timeouts. The given interceptors
 * are added as application interceptors in list order, so the first in the list sees each request
 * first.
 */
package network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Builds the libraries' HTTP clients: the given interceptors in order, and 30 s timeouts. */
object HttpClientFactory {
    @JvmStatic
    fun createClient(interceptors: List<Interceptor>): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        interceptors.forEach { builder.addInterceptor(it) }
        return builder.build()
    }
}
