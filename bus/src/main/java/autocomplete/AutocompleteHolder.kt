/*
 * Pairs a trip endpoint target with a Compose state that holds the picked place, so composables
 * that read place recompose when it changes.
 */
package autocomplete

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace

/** What a picked place fills in: a trip's start or its end. */
sealed class AutocompleteTarget {
    data class Endpoint(val isStart: Boolean) : AutocompleteTarget()
}

/** The place picked for [target]; null until one is (a start left empty is the device's position). */
class AutocompleteHolder(val target: AutocompleteTarget) {
    /**
     * Any assignment to place recomposes its readers; the state starts at null.
     */
    var place: GossipPlace? by mutableStateOf(null)
}
