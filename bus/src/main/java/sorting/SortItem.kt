/*
 * Declares only read-only properties, so nothing here changes a row.
 */
package sorting

/** A row of a list the user reorders: its place before sorting, and its texts. */
interface SortItem {
    val index: Int
    val title: String
    val subtitle: String
}
