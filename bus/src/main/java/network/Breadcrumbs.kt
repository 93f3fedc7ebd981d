/*
 * An OkHttp interceptor that logs each request under the HttpBreadcrumbs tag, before and after
 * passing it down the chain. create ignores its context and returns a new instance for the given
 * level.
 */
package network

import android.content.Context
import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An interceptor that leaves a breadcrumb in the app log for each request: its method, URL,
 * answer code and time; at a level above 0 also the request's headers.
 */
class Breadcrumbs private constructor(private val level: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        // Headers are logged only above level 0, and before the call, so they appear even when
        // proceed throws.
        if (level > 0) Log.d(TAG, "${request.method} ${request.url} ${request.headers}")
        val response = chain.proceed(request)
        // The elapsed time is measured in nanoseconds and integer-divided into milliseconds, so
        // 1,999,999 ns logs as 1 ms. When proceed throws, this line is never reached.
        Log.d(TAG, "${request.method} ${request.url} -> ${response.code} in ${(System.nanoTime() - start) / 1_000_000} ms")
        return response
    }

    companion object {
        private const val TAG = "HttpBreadcrumbs"

        @JvmStatic
        fun create(context: Context, level: Int): Interceptor = Breadcrumbs(level)
    }
}
