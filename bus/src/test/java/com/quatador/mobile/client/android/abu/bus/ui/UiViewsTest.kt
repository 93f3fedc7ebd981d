/*
 * Robolectric tests of the app's custom views, driven the way a user would drive them. Each test
 * builds a view on a set-up Activity and lays it out at a fixed phone size so RecyclerView rows
 * exist. It then clicks rows or buttons and checks the selection, keys or events that come back.
 * The selection list is tested in single and multi mode, the route keyboard against its keypad
 * file, the stop list for clicks, expansion and the nearest stop, and the stop name row for the
 * room its transfer icons keep.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.LinearLayoutCompat
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import com.quatador.mobile.client.android.abu.bus.ui.recyclerview.SelectionRecyclerView
import com.quatador.mobile.client.android.abu.bus.ui.stop.BusStopNameLayout
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import android.content.Context
import android.view.ContextThemeWrapper
import model.BusStopInfo
import stoplist.StopData
import stoplist.StopItem
import stoplist.StopTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UiViewsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Measures with EXACTLY 1080 by 1920 and lays out at the origin; a RecyclerView creates and
     * binds its row holders only during layout, so without this findViewHolderForAdapterPosition
     * returns null.
     */
    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Lays out again before every click so the holder is bound to the current items; the !! and
     * the cast fail the test if the row is missing or is not a CompoundButton.
     */
    private fun SelectionRecyclerView.clickItem(position: Int) {
        layOut()
        (findViewHolderForAdapterPosition(position)!!.itemView as CompoundButton).performClick()
    }

    @Test
    fun selectionListsCheckOneOrToggleMany() {
        val single = SelectionRecyclerView(activity)
        single.setItems(listOf("A", "B", "C"), setOf(0))
        single.clickItem(2)
        assertEquals(setOf(2), single.selectionPositions)
        assertEquals(2, single.selectPos)

        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.multiSelect, "true").build()
        val multi = SelectionRecyclerView(activity, attrs)
        var changes = 0
        multi.setItems(listOf("A", "B", "C"), setOf(0)) { changes++ }
        multi.clickItem(2)
        assertEquals(setOf(0, 2), multi.selectionPositions)
        multi.clickItem(0)
        assertEquals(setOf(2), multi.selectionPositions)
        // Clicking C adds it ({0, 2}) and clicking A removes it ({2}); two clicks must give
        // exactly two changes, so setItems' initial selection must not call the listener.
        assertEquals(2, changes)
    }

    @Test
    fun busKeyboardShowsItsKeypadsAndReportsKeys() {
        // every keypad page that a Route key opens is in the keypad file
        val keypads = RouteSearchKeyboardView.loadKeypads(activity)
        // The map's values are pages of rows of keys, so two flattens give every key; each Route
        // key's data must be the name of a page in the map.
        keypads.values.flatten().flatten().filter { it.action == Key.Action.Route }.forEach {
            assertTrue("page ${it.data}", keypads.containsKey(it.data))
        }

        val keyboard = RouteSearchKeyboardView(activity)
        val pressed = ArrayList<Key>()
        keyboard.onKeyPressedListener = { pressed.add(it) }
        keyboard.showKeypad("1")
        // Showing a page adds one child per row of that page; the first row's first button must
        // carry the label 1, and clicking it reports exactly that key.
        assertEquals(keypads.getValue("1").size, keyboard.childCount)
        val firstRow = keyboard.getChildAt(0) as LinearLayoutCompat
        assertEquals("1", (firstRow.getChildAt(0) as Button).text)
        firstRow.getChildAt(0).performClick()
        assertEquals(listOf(keypads.getValue("1")[0][0]), pressed)
    }

    /**
     * Serves both as the AppTheme-themed context the list is built with and as its
     * StopClickListener; each callback appends a line, so one list comparison checks which events
     * came and in what order.
     */
    private class StopListHost(base: Context) : ContextThemeWrapper(base, R.style.AppTheme), StopRecyclerView.StopClickListener {
        val events = ArrayList<String>()
        override fun onStopClick(group: Int, stop: BusStopInfo) { events.add("stop $group ${stop.stopName}") }
        override fun onStopLongClick(group: Int, stop: BusStopInfo) { events.add("long ${stop.stopName}") }
        override fun onRouteClick(name: String, routes: List<String>) { events.add("route $name $routes") }
    }

    @Test
    fun stopListReportsItsStopsAndBusesAndExpandsRows() {
        val host = StopListHost(activity)
        val list = StopRecyclerView(host, group = 2)
        val stops = listOf(
            StopItem(StopData(BusStopInfo(300, 1, "Station", 24.1, 120.6), listOf(StopTracker("ABC-123"), StopTracker("XYZ-9")))),
            StopItem(StopData(BusStopInfo(300, 2, "Park", 24.2, 120.7), emptyList()))
        )
        list.getStopAdapter()!!.submit(stops)
        list.layOut()
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The row click reports the stop with the list's group 2, the route button reports the
        // stop name with its trackers' plates, and the expand button reports nothing but marks the
        // item expanded.
        row.performClick()
        row.findViewById<View>(R.id.route_button).performClick()
        row.findViewById<View>(R.id.expand_button).performClick()
        assertEquals(listOf("stop 2 Station", "route Station [ABC-123, XYZ-9]"), host.events)
        assertTrue(stops[0].isExpanded())

        // the stop nearest to the user is the nearby one
        val location = android.location.Location("test").apply { latitude = 24.21; longitude = 120.69 }
        // Location 24.21, 120.69 is 0.01 from Park in both coordinates but about 0.11 and 0.09
        // from Station, so index 1 is the nearest and Park is the nearby stop.
        assertEquals(1, list.findNearestStop(location)?.first)
        assertEquals("Park", list.getNearByStop()?.stopName)
    }

    /** A stop name set before the first layout and too long for its row shrinks, so the transfer icons keep their room. */
    @Test
    fun aLongStopNameLeavesRoomForTheTransferIcons() {
        val row = activity.layoutInflater.inflate(R.layout.item_stop, null)
        val name = row.findViewById<BusStopNameLayout>(R.id.bus_stop_name_layout)
        name.transferInfoLayout.addView(View(activity), LinearLayout.LayoutParams(40, 40))
        name.setStopName("A stop name far too long to fit in one row beside its transfer icons ".repeat(8))
        activity.setContentView(row)
        // Runs the main looper's queued work, including the layout passes after setContentView,
        // before reading the width; the icon must keep its full 40 pixels beside the long name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(40, name.transferInfoLayout.width)
    }
}
