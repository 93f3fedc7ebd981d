/*
 * Wraps the inflated place picker: a header row showing the chosen place's name, a list of places,
 * an empty-state text and a loading indicator. bindPlace stores the place and sets the title. A
 * header click reports whatever was last bound to headerClickListener. The visibility helpers
 * toggle the empty text and the loader, and the drag container reads headerHeight live to compute
 * the pane's expanded top.
 */
package com.quatador.mobile.client.android.abu.bus.ui.placepicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.Place
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import res.LayoutIds
import res.ResourceIds

class PlacePickerLayout : FrameLayout {
    /**
     * Receives the last place passed to bindPlace, or null if the header is clicked before any
     * place is bound.
     */
    interface OnHeaderClickListener {
        fun onPlaceSelected(place: Place?)
    }

    /**
     * Looked up on first access and then cached; the lazy lookups only work after the constructor
     * has inflated the layout into this view.
     */
    val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(ResourceIds.recycler_view_place_picker)
    }

    val emptyView: TextView by lazy {
        // The cast throws if the view with this id is not a TextView.
        findViewById<View>(ResourceIds.empty_view_place_picker) as TextView
    }

    private val loadingImageView: BusMangoLoader by lazy {
        findViewById<View>(ResourceIds.loading_image_view_place_picker) as BusMangoLoader
    }

    private var selectedPlace: Place? = null

    var headerClickListener: OnHeaderClickListener? = null

    fun hideEmptyView() {
        emptyView.visibility = View.GONE
    }

    fun isEmptyViewVisible(): Boolean {
        return emptyView.visibility == View.VISIBLE
    }

    /**
     * Showing the empty text also ends loading by hiding the loader.
     */
    fun showEmptyView() {
        emptyView.visibility = View.VISIBLE
        hideLoading()
    }

    /** Whether the list of places is on screen. */
    fun isExpanded(): Boolean = recyclerView.isShown

    fun showLoading() {
        loadingImageView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingImageView.visibility = View.GONE
    }

    /**
     * The header's laid-out height, so it is 0 until the header has had a layout pass; it is
     * looked up again on every access.
     */
    val headerHeight: Int
        get() = findViewById<View>(ResourceIds.header_layout_place_picker).height

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext())
                .inflate(LayoutIds.layout_place_picker, this)

        findViewById<View>(ResourceIds.header_layout_place_picker).setOnClickListener { view ->
            headerClickListener?.onPlaceSelected(selectedPlace)
        }
        // The loader starts hidden, and callers reveal it with showLoading.
        hideLoading()
    }

    constructor(context: Context, attr: AttributeSet?): super(context, attr) {
        LayoutInflater.from(getContext())
                .inflate(LayoutIds.layout_place_picker, this)

        findViewById<View>(ResourceIds.header_layout_place_picker).setOnClickListener { view ->
            headerClickListener?.onPlaceSelected(selectedPlace)
        }
        hideLoading()
    }

    constructor(context: Context, attr: AttributeSet?, defStyle: Int): super(context, attr, defStyle) {
        LayoutInflater.from(getContext())
                .inflate(LayoutIds.layout_place_picker, this)

        findViewById<View>(ResourceIds.header_layout_place_picker).setOnClickListener { view ->
            headerClickListener?.onPlaceSelected(selectedPlace)
        }
        hideLoading()
    }

    /**
     * Only the name text is shown; the place itself is kept for the next header click.
     */
    fun bindPlace(placeName: String, place: Place) {
        findViewById<TextView>(ResourceIds.place_title_place_picker).text = placeName
        selectedPlace = place
    }
}
