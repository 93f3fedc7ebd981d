/*
 * A plain view of a follow row without its follow state and update time; from copies the remaining
 * fields.
 */
package j8

import i8.Breadcrumbs

/** Something to follow, with what My follow shows of it. */
data class FollowItem(
    val id: String,
    val type: BikeViewModel,
    val displayName: String?,
    val imageUrl: String?,
    val count: Int
) {
    companion object {
        fun from(model: Breadcrumbs) = FollowItem(model.id, model.type, model.displayName, model.imageUrl, model.count)
    }
}
