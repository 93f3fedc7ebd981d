/*
 * Names the reported screens as constants of one nested enum; TrainInfo is its only constant.
 */
package embrace

/** The screens the app reports to the performance monitor by name. */
object EmbraceBridge {
    enum class Screen { TrainInfo }
}
