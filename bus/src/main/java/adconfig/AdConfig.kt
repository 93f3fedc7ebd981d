/*
 * Names the screens with ad slots; the train schedule result is the only one.
 */
package adconfig

/** The ad slots by screen. */
object AdConfig {
    enum class Screen { TrainScheduleResult }
}
