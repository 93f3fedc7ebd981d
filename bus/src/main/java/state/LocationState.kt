/*
 * Screens match on the subclass: Current and Cached carry a Location, while Unavailable carries
 * the permission result instead.
 */
package state

import android.location.Location
import permission.LocationPermissions

/** Where the device is for a screen: a position given or fresh, one known from before, or none and why. */
sealed class LocationState {
    class Current(val location: Location) : LocationState()
    class Cached(val location: Location) : LocationState()
    class Unavailable(val status: LocationPermissions.LocationResult) : LocationState()
}
