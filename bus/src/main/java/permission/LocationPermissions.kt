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
    /** A position asked for: null when none could be had. */
    class LocationResult(private val location: Location?) {
        fun getLocation(): Location? = location
    }

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isGranted(context: Context): Boolean = hasLocationPermission(context)

    /** The newest position any provider knows; null without the permission or a position. */
    fun lastKnown(): Location? = lastKnown(BaseApplication.instance, false)

    /**
     * The device's position for [tag]'s screen: the GPS provider's first when [highAccuracy] asks
     * for it, else the newest one known; null without the permission.
     */
    suspend fun requestLocation(highAccuracy: Boolean, tag: String, context: Context): LocationResult? {
        if (!hasLocationPermission(context)) return null
        return LocationResult(lastKnown(context, highAccuracy))
    }

    @SuppressLint("MissingPermission")
    private fun lastKnown(context: Context, gpsFirst: Boolean): Location? {
        if (!hasLocationPermission(context)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        val locations = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
        val gps = if (gpsFirst) locations.firstOrNull { it.provider == LocationManager.GPS_PROVIDER } else null
        return gps ?: locations.maxByOrNull { it.time }
    }
}
