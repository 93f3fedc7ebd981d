/*
 * Holds a place (id, name, coordinates, address) that can be passed between Android components as
 * a Parcelable, built either from a POIData or from a Places SDK Place. writeToParcel stores the
 * fields in a fixed order, and the nested Creator reads them back in that same order. Any new
 * field must go in the same position on both sides, or the values will be read into the wrong
 * properties.
 */
package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.internal.StabilityInferred
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

@StabilityInferred(parameters = 0)
data class GossipPlace(
    val id: String,
    val name: String,
    val latLng: LatLng,
    val address: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeParcelable(latLng, flag)
        parcel.writeString(address)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<GossipPlace> {
        /**
         * Each read is asserted non-null, which matches what writeToParcel stores because all four
         * properties are non-null.
         */
        override fun createFromParcel(parcel: Parcel): GossipPlace {
            return GossipPlace(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable<LatLng>(GossipPlace::class.java.classLoader)!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<GossipPlace?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GossipPlace> = Creator()

        @JvmStatic
        fun from(poiData: POIData): GossipPlace {
            return GossipPlace(poiData.id(), poiData.name, LatLng(poiData.latitude, poiData.longitude), poiData.address)
        }

        @JvmStatic
        fun isYahooPOI(id: String): Boolean {
            return POIData.isYahooPOI(id)
        }

        @JvmStatic
        fun from(place: Place): GossipPlace {
            // Place fields that are null become empty strings, and a null latLng becomes
            // LatLng(0.0, 0.0).
            return GossipPlace(place.id ?: "", place.name ?: "", place.latLng ?: LatLng(0.0, 0.0), place.address ?: "")
        }
    }
}
