/*
 * Models a train timetable result as nested nullable data classes: each timetable pairs train
 * details with its origin departure, destination arrival and fares.
 */
package com.quatador.mobile.client.android.abu.bus.model.train

import java.util.Date

/**
 * All fields are nullable without defaults; total is stored apart from the list, not computed from
 * its size.
 */
data class TrainSchedule(
    val trainTimetables: List<TrainTimetable>?,
    val total: Int?
)
{
    data class TrainTimetable(
        val info: Info?,
        val originStopTime: OriginStopTime?,
        val destinationStopTime: DestinationStopTime?,
        val fares:List<Fare>?
    ) {
        /**
         * Flag fields are plain nullable Ints with no range enforced here.
         */
        data class Info(
            val trainNo: String?,
            val trainId: String?,
            val serveDate: String?,
            val line: Int?,
            val typeCode: String?,
            val typeCodeColor: String?,
            val type: Type?,
            val direction: String?,
            val wheelChairFlag: Int?,
            val diningFlag: Int?,
            val breastFeedFlag: Int?,
            val bikeFlag: Int?,
            val dailyFlag: Int?,
            val extraTrainFlag: Int?,
            val overNightFlag: Int?,
            val suspendedFlag: Int?,
        ) {
            data class Type(
                val zh: String?,
                val en: String?,

                )
        }

        data class OriginStopTime(
            val sequence: Int?,
            val departureTime: Date?
        )

        /**
         * Only arrivalTime has a default, null, so it may be omitted on construction.
         */
        data class DestinationStopTime(
            val sequence: Int?,
            val arrivalTime: Date? = null
        )
        data class Fare(
            val ticketType: Int?,
            val fareClass: Int?,
            val cabinClass: Int?,
            val price: Int?
        )
    }
}
