/*
 * Types the rows of an action sheet by how they are shown. Each variant carries its own title,
 * item and analytics value, and Detailed adds a detail string. PendingAction pairs a stop with the
 * action to run on it.
 */
package menu

import model.BusStopInfo
import stopaction.ActionItem

/** A row of an action sheet: its title, the action [item] it stands for and its analytics [value]. */
sealed class ActionEntry<T> {
    abstract val title: String
    abstract val item: T
    abstract val value: String

    data class Plain<T>(override val title: String, override val item: T, override val value: String) : ActionEntry<T>()
    data class Highlighted<T>(override val title: String, override val item: T, override val value: String) : ActionEntry<T>()
    /**
     * Only this variant has the detail text, so callers must match on the subtype to read it.
     */
    data class Detailed<T>(override val title: String, override val item: T, val detail: String, override val value: String) :
        ActionEntry<T>()
}

/** An action on [stop] that waits for the precise location before it runs. */
data class PendingAction(val stop: BusStopInfo, val item: ActionItem)
