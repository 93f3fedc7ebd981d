/*
 * Lets a screen hand its analytics event, entity type and event names to the migration screen as
 * one parcelable object. Every getter may return null.
 */
package migration

import android.os.Parcelable
import tracking.TrackingEvent
import tracking.TrackingScreen

/** The analytics names that a screen hands to the favourites migration screen. */
interface I13nPayload : Parcelable {
    fun getTrackingEvent(): TrackingEvent?

    /** Event name of the "I got it" action. */
    fun getTrackingId(): String?

    /** Event name of the retry and cancel actions after an error. */
    fun getTrackingAnonId(): String?

    fun getEntityType(): TrackingScreen?
}
