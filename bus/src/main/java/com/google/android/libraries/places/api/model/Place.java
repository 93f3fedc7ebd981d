/*
 * An abstract Parcelable place with a nullable id, name, coordinates and address. Its only
 * implementation is the immutable anonymous subclass that Builder.build returns. A place travels
 * between screens by writing its four fields to a Parcel in a fixed order, and CREATOR rebuilds it
 * through the builder in that same order. Any field left unset on the builder stays null on the
 * place.
 */
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Places SDK's Place (com.google.android.libraries.places:places, which Maven
 * Central does not serve): a place that a place picker or search returns, with only the members
 * that the app reads, built with builder() and handed between screens as a Parcelable. It lives in
 * this module, not in stubs/, because it returns the Maps SDK's LatLng from an AAR.
 */
public abstract class Place implements Parcelable {
    @Nullable
    public abstract String getId();

    @Nullable
    public abstract String getName();

    @Nullable
    public abstract LatLng getLatLng();

    @Nullable
    public abstract String getAddress();

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, name, coordinates and address must match the reads in CREATOR;
        // changing one without the other would put values into the wrong fields.
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeParcelable(getLatLng(), flags);
        dest.writeString(getAddress());
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            // The coordinates are read with LatLng's class loader so the Maps class can be found
            // while unparcelling.
            return builder().setId(source.readString()).setName(source.readString())
                    .setLatLng(source.readParcelable(LatLng.class.getClassLoader())).setAddress(source.readString()).build();
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public static final class Builder {
        private String id;
        private String name;
        private LatLng latLng;
        private String address;

        public Builder setId(@Nullable String id) {
            this.id = id;
            return this;
        }

        public Builder setName(@Nullable String name) {
            this.name = name;
            return this;
        }

        public Builder setLatLng(@Nullable LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Builder setAddress(@Nullable String address) {
            this.address = address;
            return this;
        }

        public Place build() {
            // Copied into locals so the place keeps these values even if the builder is changed or
            // reused afterwards.
            String id = this.id;
            String name = this.name;
            LatLng latLng = this.latLng;
            String address = this.address;
            return new Place() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public LatLng getLatLng() {
                    return latLng;
                }

                @Override
                public String getAddress() {
                    return address;
                }
            };
        }
    }
}
