/*
 * Every send and track function here is an alias. Event names go to util.yi13nSend and screens to
 * util.yi13nSendScreenView, with the build lambda run on the Yi13nEvent. Callers can use whichever
 * name they like, and all of them end in one of these two calls.
 */
package utils

import tracking.TrackingScreen
import util.Yi13nEvent

/** Analytics events and screen views of the app; they go to the app log and the analytics SDK. */
object Analytics {
    fun yi13nSend(name: String, build: Yi13nEvent.() -> Unit) = util.yi13nSend(name, build)

    fun yi13nSendScreenView(screen: TrackingScreen, build: Yi13nEvent.() -> Unit) = util.yi13nSendScreenView(screen, build)

    fun sendEvent(name: String, build: Yi13nEvent.() -> Unit) = yi13nSend(name, build)

    fun trackEvent(name: String, build: Yi13nEvent.() -> Unit) = yi13nSend(name, build)

    fun sendScreenView(screen: TrackingScreen, build: Yi13nEvent.() -> Unit) = yi13nSendScreenView(screen, build)

    fun trackScreen(screen: TrackingScreen, build: Yi13nEvent.() -> Unit) = yi13nSendScreenView(screen, build)

    fun trackScreenView(screen: TrackingScreen, build: Yi13nEvent.() -> Unit) = yi13nSendScreenView(screen, build)
}
