/*
 * Checks the location permissions and reads the device's last known position from the system
 * location manager, without asking for live updates. Every path first checks that fine or coarse
 * access is granted, then that some provider is enabled. When no position results, it reports the
 * reason as a LocationResult. Several public functions are aliases giving the same answers, and
 * the ones without a context use the application instance.
 */
package permission

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.quatador.mobile.client.android.abu.bus.BaseApplication

/** Whether the app may read the device's location, and the device's position when it may. */
object LocationPermissions {
    /** A position asked for: the position, or why there is none. */
    sealed class LocationResult(open val location: Location?) {
        /**
         * Denied, Disabled and Unavailable are singletons carrying no position, so callers can
         * match them by identity.
         */
        object Denied : LocationResult(null)
        object Disabled : LocationResult(null)
        object Unavailable : LocationResult(null)
        class Success(override val location: Location) : LocationResult(location)

        fun location(): Location? = location
    }

    /**
     * Either grant is enough, so a coarse-only grant passes this check and every check built on
     * it.
     */
    fun hasLocationPermission(context: Context): Boolean =
        hasFineLocationPermission(context) || hasCoarseLocationPermission(context)

    fun hasFineLocationPermission(context: Context): Boolean = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasCoarseLocationPermission(context: Context): Boolean = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun isGranted(context: Context): Boolean = hasLocationPermission(context)

    fun hasPermission(context: Context): Boolean = hasLocationPermission(context)

    /** A map with the user's position can be shown: the position may be read. */
    fun canShowMap(context: Context): Boolean = hasLocationPermission(context)

    /** The newest position any provider knows; null without the permission or a position. */
    fun lastKnown(): Location? = lastKnown(BaseApplication.instance, false)

    fun lastKnownLocation(): Location? = lastKnown()

    /**
     * Recomputed on every read; nothing is cached.
     */
    val lastKnownLocation: Location?
        get() = lastKnown()

    /** The newest known position, else [defaultLocation]. */
    fun lastLocation(): Location = lastKnown() ?: defaultLocation()

    fun getLastLocation(): Location = lastLocation()

    /** Where screens centre without a position: Taipei Main Station. */
    fun defaultLocation(): Location = Location("default").apply {
        // Built anew on every call, so changing the returned object affects no later caller.
        latitude = 25.0478
        longitude = 121.5170
    }

    /** A real position: longitude and latitude in range, not the 0,0 of a missing one. */
    fun isValidLocation(longitude: Double, latitude: Double): Boolean =
        longitude in -180.0..180.0 && latitude in -90.0..90.0 && !(longitude == 0.0 && latitude == 0.0)

    /**
     * The device's position for [requester]'s screen: the GPS provider's first when [ignoreCache]
     * asks for a fresh one, else the newest one known.
     */
    suspend fun requestLocation(ignoreCache: Boolean, requester: String, context: Context): LocationResult {
        // Checked first, so a missing permission is reported as Denied even when every provider is
        // off.
        if (!hasLocationPermission(context)) return LocationResult.Denied
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (manager == null || manager.getProviders(true).isEmpty()) return LocationResult.Disabled
        // With ignoreCache, a stored GPS fix is preferred when GPS has one; otherwise the newest
        // fix of any enabled provider is used. No fix at all gives Unavailable. Nothing here waits
        // for a new fix; only stored fixes are read.
        return lastKnown(context, ignoreCache)?.let { LocationResult.Success(it) } ?: LocationResult.Unavailable
    }

    suspend fun fetchLocation(ignoreCache: Boolean, requester: String, context: Context): LocationResult =
        requestLocation(ignoreCache, requester, context)

    /** Why no position can be had now: Denied without the permission, Disabled without a provider on, else Unavailable. */
    fun permissionStatus(context: Context = BaseApplication.instance): LocationResult = when {
        // Repeats requestLocation's checks without reading a position, so Unavailable here only
        // means that the permission and an enabled provider are both present.
        !hasLocationPermission(context) -> LocationResult.Denied
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.getProviders(true).isNullOrEmpty() -> LocationResult.Disabled
        else -> LocationResult.Unavailable
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The permission is checked in the first statement, which the lint suppression relies on.
     */
    @SuppressLint("MissingPermission")
    private fun lastKnown(context: Context, gpsFirst: Boolean): Location? {
        if (!hasLocationPermission(context)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        // Only enabled providers are asked, and those with no stored fix are dropped.
        val locations = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
        val gps = if (gpsFirst) locations.firstOrNull { it.provider == LocationManager.GPS_PROVIDER } else null
        // Picks the newest by fix time: of fixes taken at 1000 and 4000 ms, the one at 4000 wins.
        // Also null when no enabled provider has a fix.
        return gps ?: locations.maxByOrNull { it.time }
    }
}
