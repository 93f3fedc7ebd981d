/*
 * Reads the build type from AppEnvironment on every access, and repository builds a new
 * RouteRepository on every call rather than sharing one.
 */
package appcore

import environment.AppEnvironment
import environment.BuildType
import repository.RouteRepository

/** What the screens take from the app: the kind of build that runs and where routes are read from. */
object AppConfig {
    val buildType: BuildType
        get() = AppEnvironment.getBuildType()

    /** Routes with their stops, from the local bus data. */
    fun repository(): RouteRepository = RouteRepository()
}
