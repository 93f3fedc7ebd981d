/*
 * Route report questions are parsed from JSON by Gson and passed between Android components as
 * Parcelables. Each question has an id, a title and an optional list of rated options. Each level
 * writes its fields to a Parcel, and its CREATOR reads them back in the same order. The outer list
 * hands each question to RouteReportQuestionData, which hands each option to Option. A nullable
 * int or list is written as a leading int flag, 0 for null and 1 for present, followed by the
 * value, or by a size and the elements. The Parcel carries no field names, so any change to a
 * writeToParcel must be matched in its createFromParcel.
 */
package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.annotations.SerializedName

@StabilityInferred(parameters = 0)
data class RouteReportQuestion(val questions: List<RouteReportQuestionData>? = null) : Parcelable {

    /**
     * One question. Gson fills questionId from the JSON key QId. The title defaults to empty
     * rather than null, and the reader depends on that.
     */
    @StabilityInferred(parameters = 0)
    data class RouteReportQuestionData(
        @SerializedName("QId") val questionId: Int? = null,
        val title: String = "",
        val options: List<Option>? = null
    ) : Parcelable {

        /**
         * One answer choice. writeString stores a null string itself, so only the nullable int
         * ratingValue needs its own presence flag.
         */
        @StabilityInferred(parameters = 1)
        data class Option(
            val image: String? = null,
            val ratingValue: Int? = null,
            val title: String? = null,
            val alias: String? = null
        ) : Parcelable {

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Option> =
                    object : Parcelable.Creator<Option> {
                        // Reads the fields in exactly the order writeToParcel wrote them: image,
                        // rating flag, optional rating, title, alias.
                        override fun createFromParcel(parcel: Parcel): Option {
                            return Option(
                                image = parcel.readString(),
                                ratingValue = if (parcel.readInt() == 0) null else parcel.readInt(),
                                title = parcel.readString(),
                                alias = parcel.readString()
                            )
                        }

                        override fun newArray(size: Int): Array<Option?> {
                            return arrayOfNulls(size)
                        }
                    }

            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * A null rating writes only the 0 flag, so the reader must not expect a value int
             * after it.
             */
            override fun writeToParcel(out: Parcel, flags: Int) {
                out.writeString(image)
                if (ratingValue == null) {
                    out.writeInt(0)
                } else {
                    out.writeInt(1)
                    out.writeInt(ratingValue)
                }
                out.writeString(title)
                out.writeString(alias)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RouteReportQuestionData> =
                object : Parcelable.Creator<RouteReportQuestionData> {
                    override fun createFromParcel(parcel: Parcel): RouteReportQuestionData {
                        val questionIdExists = parcel.readInt() != 0
                        val questionId = if (questionIdExists) parcel.readInt() else null
                        // The title is always written with writeString, and its default is empty
                        // rather than null, so the read is asserted non-null.
                        val title = parcel.readString()!!
                        val options: ArrayList<Option>?
                        if (parcel.readInt() == 0) {
                            options = null
                        } else {
                            // The size follows the presence flag. A flag of 1 with a size of 0
                            // gives an empty list, which stays distinct from null.
                            val length = parcel.readInt()
                            options = ArrayList(length)
                            for (i in 0 until length) {
                                // Each option consumes its own block, which moves the Parcel
                                // position on to the next option.
                                options.add(Option.CREATOR.createFromParcel(parcel))
                            }
                        }
                        return RouteReportQuestionData(questionId, title, options)
                    }

                    override fun newArray(size: Int): Array<RouteReportQuestionData?> {
                        return arrayOfNulls(size)
                    }
                }

        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Layout: id flag and optional id, title, list flag, then the size and each option's
         * block.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            if (questionId == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(questionId)
            }

            out.writeString(title)

            if (options == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(options.size)
                for (option in options) {
                    option.writeToParcel(out, flags)
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RouteReportQuestion> =
            object : Parcelable.Creator<RouteReportQuestion> {
                // Mirrors the outer writeToParcel: a flag, then the size and each question's
                // block.
                override fun createFromParcel(parcel: Parcel): RouteReportQuestion {
                    val questions: ArrayList<RouteReportQuestionData>?
                    if (parcel.readInt() == 0) {
                        questions = null
                    } else {
                        val length = parcel.readInt()
                        questions = ArrayList(length)
                        for (i in 0 until length) {
                            questions.add(RouteReportQuestionData.CREATOR.createFromParcel(parcel))
                        }
                    }
                    return RouteReportQuestion(questions)
                }

                override fun newArray(size: Int): Array<RouteReportQuestion?> {
                    return arrayOfNulls(size)
                }
            }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (questions == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // An empty list writes 1 then 0. A null list writes only 0.
            out.writeInt(questions.size)
            for (question in questions) {
                // flags are passed down unchanged to each nested write.
                question.writeToParcel(out, flags)
            }
        }
    }
}
