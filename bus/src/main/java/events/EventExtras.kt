/*
 * A single-method sink for string extras keyed by EventParam.
 */
package events

import tracking.EventParam

/** An analytics event's extras, filled by the loyalty page's event helpers. */
interface EventExtras {
    fun put(param: EventParam, value: String)
}
