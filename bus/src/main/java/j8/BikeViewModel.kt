/*
 * The followable item types, stored by name in the follow table.
 */
package j8

/** What can be followed. */
enum class BikeViewModel {
    PODCAST
}
