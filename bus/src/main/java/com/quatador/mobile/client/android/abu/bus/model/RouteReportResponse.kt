/*
 * Holds a route report with rating histograms nested two levels deep, and passes it between
 * Android components as a Parcel. Each of the three classes writes its fields in a fixed order,
 * and its CREATOR reads them back in exactly that order. Every nullable value is written as a
 * presence int: 0 for null, or 1 followed by the value. A list is written as a presence flag, then
 * its size, then each element's own writeToParcel, so the nested CREATORs read the parcel inline.
 * If the field order changes on one side, it must change on the other too, or every later read is
 * shifted.
 */
package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Gson fills questionId from the JSON key "QId" and the other fields from their own names. Every
 * field is nullable, so each one is parcelled behind a presence flag.
 */
data class RouteReportResponse(

    @field:SerializedName("QId")
    val questionId: Int? = null,
    val routeKey: Int? = null,
    val pathId: Int? = null,
    val currentRatingIndex: Int? = null,
    val isDisplay: Boolean? = false,
    val ratingHistograms: List<RatingHistograms>? = null

) : Parcelable {

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {

        return 0

    }

    /**
     * Worked example: questionId=7 and routeKey=null write 1, 7, 0, and then the remaining fields
     * follow. The flag argument is passed unchanged to each nested element.
     */
    override fun writeToParcel(parcel: Parcel, flag: Int) {

        if (questionId == null) {

            parcel.writeInt(0)

        } else {

            parcel.writeInt(1)
            parcel.writeInt(questionId)

        }

        if (routeKey == null) {

            parcel.writeInt(0)

        } else {

            parcel.writeInt(1)
            parcel.writeInt(routeKey)

        }

        if (pathId == null) {

            parcel.writeInt(0)

        } else {

            parcel.writeInt(1)
            parcel.writeInt(pathId)

        }

        if (currentRatingIndex == null) {

            parcel.writeInt(0)

        } else {

            parcel.writeInt(1)
            parcel.writeInt(currentRatingIndex)

        }

        // A Boolean goes out as two ints: 1, then 1 for true or 0 for false. This keeps false (1,
        // 0) apart from null (0).
        if (isDisplay == null) {

            parcel.writeInt(0)

        } else {

            parcel.writeInt(1)
            parcel.writeInt(if (isDisplay) 1 else 0)

        }

        // The size comes before the elements so the reader knows how many to build. An empty list
        // writes 1, 0 and is read back as an empty list, not as null.
        if (ratingHistograms == null) {

            parcel.writeInt(0)

        } else {

            parcel.writeInt(1)
            parcel.writeInt(ratingHistograms.size)
            ratingHistograms.forEach { it.writeToParcel(parcel, flag) }

        }

    }

    data class RatingHistograms(

        val alias: String? = null,
        val count: Int? = null,
        val histogram: List<Histogram>? = null,
        val isDisplay: Boolean? = false

    ) : Parcelable {

        override fun describeContents(): Int {

            return 0

        }

        override fun writeToParcel(parcel: Parcel, flag: Int) {

            // writeString handles null by itself, so alias has no presence flag. The readString in
            // CREATOR matches this.
            parcel.writeString(alias)

            if (count == null) {

                parcel.writeInt(0)

            } else {

                parcel.writeInt(1)
                parcel.writeInt(count)
            }

            if (histogram == null) {

                parcel.writeInt(0)

            } else {

                parcel.writeInt(1)
                parcel.writeInt(histogram.size)
                histogram.forEach { it.writeToParcel(parcel, flag) }

            }

            if (isDisplay == null) {

                parcel.writeInt(0)

            } else {

                parcel.writeInt(1)
                parcel.writeInt(if (isDisplay) 1 else 0)

            }

        }

        data class Histogram(

            val count: Int? = null,
            val ratingValue: Int? = null

        ) : Parcelable {

            override fun describeContents(): Int {

                return 0

            }

            /**
             * Uses the same presence-flag scheme: two ints when both fields are null, four when
             * both are set.
             */
            override fun writeToParcel(parcel: Parcel, flag: Int) {

                if (count == null) {

                    parcel.writeInt(0)

                } else {

                    parcel.writeInt(1)
                    parcel.writeInt(count)

                }

                if (ratingValue == null) {

                    parcel.writeInt(0)

                } else {

                    parcel.writeInt(1)
                    parcel.writeInt(ratingValue)

                }

            }

            companion object {

                @JvmField
                val CREATOR = object : Parcelable.Creator<Histogram> {

                    override fun createFromParcel(parcel: Parcel): Histogram {

                        // Kotlin evaluates arguments left to right, so each readInt pair reads the
                        // flag and then the value in the order writeToParcel wrote them.
                        return Histogram(

                            if (parcel.readInt() == 0) null else parcel.readInt(),
                            if (parcel.readInt() == 0) null else parcel.readInt()

                        )

                    }

                    override fun newArray(size: Int): Array<Histogram?> {

                        return arrayOfNulls(size)

                    }

                }

            }

        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<RatingHistograms> {

                override fun createFromParcel(parcel: Parcel): RatingHistograms {

                    return RatingHistograms(

                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        if (parcel.readInt() == 0) null else {

                            // Reads the size, then builds that many Histograms. add(it, …) inserts
                            // at index it, which always equals the current size, so the elements
                            // are appended in order.
                            ArrayList<Histogram>().apply {

                                repeat(parcel.readInt()) { this.add(it, Histogram.CREATOR.createFromParcel(parcel)) }

                            }

                        },
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0

                    )

                }

                override fun newArray(size: Int): Array<RatingHistograms?> {

                    return arrayOfNulls(size)

                }

            }

        }

    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<RouteReportResponse> {

            override fun createFromParcel(parcel: Parcel): RouteReportResponse {

                // The fifth argument turns the stored int back into a Boolean with != 0.
                return RouteReportResponse(

                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else {

                        ArrayList<RatingHistograms>().apply {

                            // Each RatingHistograms reads all of its own fields, including its
                            // inner Histogram list, before the next element starts.
                            repeat(parcel.readInt()) { this.add(it, RatingHistograms.CREATOR.createFromParcel(parcel)) }

                        }

                    }

                )

            }

            // Returns an array of nulls of the given size, for Parcel's typed-array helpers to
            // fill.
            override fun newArray(size: Int): Array<RouteReportResponse?> {

                return arrayOfNulls(size)

            }

        }

    }

}
