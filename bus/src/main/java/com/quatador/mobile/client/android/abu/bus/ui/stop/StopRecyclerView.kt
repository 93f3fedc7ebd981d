/*
 * Shows bus stops in a list backed by a ConcatAdapter of a StopAdapter followed by a
 * PlaceholderAdapter, and passes row clicks from the ReportManager callbacks to the hosting
 * context when it implements StopClickListener or OnStopListener. Every touch reaches a gesture
 * detector before normal dispatch. A single tap on a visible route button in a visible row becomes
 * that button's click and is consumed. Selection lives in selectedPosition, and each helper
 * reaches stop data through the StopAdapter, found by type inside the ConcatAdapter.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import model.BusStopInfo
import stoplist.PlaceholderAdapter
import stoplist.StopAdapter
import stoplist.StopItem
import callback.ReportManager
import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import res.ResourceIds

/**
 * A RecycleView to display stops
 */
class StopRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
                                                 initialPosition: Int = -1, val group: Int = 0) :
    RecyclerView(context, attrs, defStyle), ReportManager {
    companion object

    private val gestureDetector: GestureDetectorCompat

    /**
     * Starts at the constructor's initialPosition, which defaults to -1 and which hasSelection
     * reads as no selection; that first value goes straight to the field, so the setter runs only
     * on later assignments.
     */
    var selectedPosition = initialPosition
        set(value) {
            field = value
            val itemCount = adapter?.itemCount?:0
            // Only a value from 0 up to, but not including, the total item count marks a stop as selected,
            // though the field always stores the value. The count includes the placeholder row.
            if (itemCount > 0 && field >= 0 && field < itemCount) {
                getStopAdapter()?.getStop(selectedPosition)?.setSelected(true)
            }
        }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        clipChildren = false
        clipToPadding = false
        layoutManager = LinearLayoutManager(context)
        // Stops come first, so concat positions from 0 up to the stop count match StopAdapter
        // positions, which the getStop calls with row positions rely on; the placeholder row
        // follows the last stop.
        adapter = ConcatAdapter(StopAdapter(this), PlaceholderAdapter())

        gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            // Scans visible rows from last to first (visible 3 to 7 checks 7, 6, 5, 4, 3), skips
            // holders that are not Breadcrumbs and compares the route button's on-screen rectangle
            // with the tap's raw coordinates; returning true makes dispatchTouchEvent skip normal
            // dispatch.
            override fun onSingleTapUp(ev: MotionEvent): Boolean {
                val layoutManager = this@StopRecyclerView.layoutManager as? LinearLayoutManager ?: return false
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val rect = Rect()
                if (firstVisible <= lastVisible) {
                    for (i in lastVisible downTo  firstVisible) {
                        val viewHolder = findViewHolderForAdapterPosition(i) as? Breadcrumbs ?: continue
                        val view = viewHolder.itemView.findViewById<View>(ResourceIds.routeButton)
                        if (view.getGlobalVisibleRect(rect)) {
                            if (rect.contains(ev.rawX.toInt(), ev.rawY.toInt()) && view.isVisible) {
                                view.callOnClick()
                                return true
                            }
                        }
                    }
                }
                return false
            }
        })

        // Without an item animator, the expand toggle's notifyItemChanged rebinds the row at once
        // instead of cross-fading it.
        itemAnimator = null
    }

    private fun getStopAt(position: Int): BusStopInfo? {
        return getStopAdapter()?.getStop(position)?.data?.stop
    }

    /**
     * Positions at or past the total count, placeholder included, are ignored; the action id picks
     * the branch: route button, expand button, or anything else as a stop selection.
     */
    override fun onItemClick(position: Int, action: Int) {
        if (adapter?.itemCount != null && adapter?.itemCount?:0 > position ) {
            if (action == ResourceIds.routeButton) {
                // routes button
                getStopAdapter()?.let {
                    val routes: MutableList<String> = ArrayList()
                    val selectedStop = it.getStop(position)
                    val title = selectedStop.data.stop.stopName
                    for (i in selectedStop.data.trackers) {
                        routes.add(i.id)
                    }
                    // A stop with no trackers yields an empty list, so onRouteClick is not called.
                    if (routes.isNotEmpty()) {
                        (context as? StopClickListener)?.onRouteClick(title, routes)
                    }
                }
            } else if (action == ResourceIds.expandButton) {
                // see more button
                getStopAdapter()?.let {
                    val expended  = !it.getStop(position).isExpanded()
                    it.getStop(position).setExpanded(expended)
                    // The new expanded flag is passed as the change payload for the row's rebind.
                    adapter?.notifyItemChanged(position, expended)
                }
            } else {
                val stopInfo = getStopAt(position) ?: return
                // Assigning before notifying runs the setter, so the tapped stop is already marked
                // selected when the listeners run.
                selectedPosition = position
                (context as? StopClickListener)?.onStopClick(group, stopInfo)
                (context as? OnStopListener)?.onStopSelected(stopInfo.routeKey, stopInfo)
            }
        }
    }

    override fun onItemLongClick(position: Int, action: Int) {
        if (adapter?.itemCount != null && adapter?.itemCount?:0 > position ) {
            val stopInfo = getStopAt(position) ?: return
            (context as? StopClickListener)?.onStopLongClick(group, stopInfo)
        }
    }

    fun hasNearByStop(): Boolean {
        return getStopAdapter()?.nearbyStop != null
    }

    fun hasSelection(): Boolean {
        return selectedPosition != -1
    }

    /**
     * group hands back the constructor's group value unchanged.
     */
    interface StopClickListener {
        fun onStopClick(group: Int, stop: BusStopInfo)
        fun onStopLongClick(group: Int, stop: BusStopInfo)
        fun onRouteClick(name: String, routes: List<String>)
    }

    /** The route page's callbacks: a stop picked on a path, a favourite change and a stop's report. */
    interface OnStopListener {
        fun onStopSelected(routeKey: Int, stop: BusStopInfo)
        fun onStopSelectedByIndex(routeKey: Int, stop: BusStopInfo)
        fun onReportProblem(isFavorite: Boolean)
        fun onStopClicked(questionId: Int, rating: Int, pathId: Int, stopId: Int)
        fun showRouteNameDialog(routeName: String, stopNames: List<String>)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Skips normal dispatch whenever the detector reports the event handled, such as a single
        // tap consumed on a route button.
        return (event?.let { gestureDetector.onTouchEvent(it) } == true ||  super.dispatchTouchEvent(event))
    }

    fun getStopAdapter(): StopAdapter? {
        // Throws if the adapter is not a ConcatAdapter; returns null when it holds no StopAdapter.
        return (adapter as ConcatAdapter).adapters.firstOrNull { it is StopAdapter } as? StopAdapter
    }

    fun findNearestStop(location: Location): Pair<Int, StopItem>? {
        return getStopAdapter()?.findNearest(location)
    }

    fun getNearByStop(): BusStopInfo? {
        return  getStopAdapter()?.stops?.firstOrNull { it.isNearby() }?.data?.stop
    }
}
