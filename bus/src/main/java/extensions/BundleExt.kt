/*
 * Stores a map point in a Bundle as two doubles under private keys and reads it back.
 */
package extensions

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng

private const val KEY_LATITUDE = "bundle_key_latitude"
private const val KEY_LONGITUDE = "bundle_key_longitude"

/** Puts the point under the keys that [toLatLng] reads. */
fun Bundle.put(latLng: LatLng) {
    // Both keys are written together; toLatLng returns null unless both are present, so a bundle
    // holding only one of them yields no point.
    putDouble(KEY_LATITUDE, latLng.latitude)
    putDouble(KEY_LONGITUDE, latLng.longitude)
}

/** The point that [put] stored; null when the bundle holds none. */
fun Bundle.toLatLng(): LatLng? =
    if (containsKey(KEY_LATITUDE) && containsKey(KEY_LONGITUDE)) LatLng(getDouble(KEY_LATITUDE), getDouble(KEY_LONGITUDE)) else null
