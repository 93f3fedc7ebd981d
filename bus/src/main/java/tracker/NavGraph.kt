/*
 * Holds the event and screen that reports are filed under, each defaulting to the tracker's own.
 * Callers replace them one at a time, and restore resets both.
 */
package tracker

import tracking.TrackingEvent
import tracking.TrackingScreen

/**
 * The tracker screen's source of its migration tutorial: the event and screen it is reported
 * under, set by the dialog that opens it, back to the tracker's own on each return.
 */
class NavGraph {
    var flagOne: TrackingEvent = TrackingEvent.Tracker
        private set
    var flagTwo: TrackingScreen = TrackingScreen.Tracker
        private set

    fun setFlagOne(event: TrackingEvent) {
        flagOne = event
    }

    fun setFlagTwo(screen: TrackingScreen) {
        flagTwo = screen
    }

    fun restore() {
        flagOne = TrackingEvent.Tracker
        flagTwo = TrackingScreen.Tracker
    }
}
