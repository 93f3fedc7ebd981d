/*
 * A parcelable set of keys that reports itself as an analytics payload. The event is always the
 * favourites migration, the id is the tutorial key, which may be null, the anonymous id is the
 * error key, and the entity type is the given screen.
 */
package tutorial

import kotlinx.parcelize.Parcelize
import migration.I13nPayload
import tracking.TrackingEvent
import tracking.TrackingScreen

/**
 * A tutorial message of a screen, with its analytics names and the keys of its messages; the
 * favourites migration screen reports its actions under these keys.
 */
@Parcelize
data class TutorialConfig(
    /** The analytics site or event of the screen that shows the tutorial. */
    val site: java.io.Serializable,
    val screen: TrackingScreen,
    val tutorialKey: String?,
    val dataErrorKey: String,
    val errorKey: String
) : I13nPayload {
    override fun getTrackingEvent(): TrackingEvent = TrackingEvent.FavoritesMigration

    override fun getTrackingId(): String? = tutorialKey

    override fun getTrackingAnonId(): String = errorKey

    override fun getEntityType(): TrackingScreen = screen
}
