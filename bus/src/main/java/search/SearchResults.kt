/*
 * A plain holder that wraps each Place the Places library found in a list item.
 */
package search

import com.google.android.libraries.places.api.model.Place

/** The places a nearby search found, nearest first. */
data class SearchResults(val places: List<PlaceItem>) {
    data class PlaceItem(val place: Place)
}
