/*
 * Holds a train's delay at a station with its update time; every field is nullable.
 */
package com.quatador.mobile.client.android.abu.bus.model.train

import java.util.Date

data class TrainDelayInfo(
    val trainNo: String?,
    val stationID: String?,
    val delayTime: Int?,
    val updateTime: Date?
)
