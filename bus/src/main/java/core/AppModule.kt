/*
 * Each call builds a new PassbyRepository; none is shared between callers.
 */
package core

import com.quatador.mobile.client.android.abu.bus.passby.PassbyRepository

/** The app's shared data sources. */
object AppModule {
    fun repository(): PassbyRepository = PassbyRepository()
}
