/*
 * Long clicks get the same position and action pair as clicks, and return nothing.
 */
package callback

/** Where a list row reports a click: the row's position and the id of the view clicked (0 for the row). */
interface ReportManager {
    fun onItemClick(position: Int, action: Int)
    fun onItemLongClick(position: Int, action: Int)
}
