/*
 * Holds the railway data types: stations, regions, timetables, trains and their stops, trips
 * between two stations, and the time type a schedule search takes. Several types add a function
 * that returns the same id as their property. TrainTimetable is another name for Timetable.
 */
package model

/** A railway station: its star level (5 for the main stations) and where it is. */
data class TrainStation(
    val id: String,
    val name: String,
    val englishName: String,
    val subtitle: String,
    val starLevel: Int,
    val latitude: Double,
    val longitude: Double
) {
    /**
     * Returns id, for callers that read the station id through a function.
     */
    fun stationId(): String = id
}

data class TrainRegion(val name: String, val stations: List<TrainStation>)

/** The railway's stations, and the same stations by region. */
class TrainData(val stations: List<TrainStation>, val regions: List<TrainRegion>)

/** A train stopping at a station: its type, where it goes, and its times there (HH:mm). */
data class Timetable(
    val trainId: String,
    val type: String,
    val color: String,
    val destination: String,
    val arrival: String,
    val departure: String
) {
    fun trainId(): String = trainId
}

typealias TrainTimetable = Timetable

/**
 * Arrival and departure are kept as the strings received; nothing here parses them.
 */
data class TrainStop(val stationId: String, val stationName: String, val arrival: String, val departure: String)

/** A train and its stops. */
data class TrainInfo(val trainId: String, val name: String, val remark: String, val stops: List<TrainStop>)

/**
 * A train from one station to another: its times there (HH:mm), and its delay in minutes, -1 when
 * it has not left yet.
 */
data class TrainTrip(
    val trainNo: String,
    val type: String,
    val color: String,
    val departure: String,
    val arrival: String,
    val duration: Int,
    val delay: Int
) {
    fun trainNumber(): String = trainNo
}

/** Whether a schedule search's time is the arrival's or the departure's. */
enum class TrainTimeType { Arrival, Departure }
