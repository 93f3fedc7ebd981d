/*
 * Tests RailwayActivity under TransitServerRule. The screen is a pager of station pages, each a
 * TrainStationFragment with a status line and a timetable list. A date picker reloads the
 * departures for the chosen day, and a dialog lists one train's stops. The checks run inside
 * onActivity on the main thread, and waitFor from the rule polls each condition while loads
 * finish. departures finds a page by the start of its status text and returns its rows, and views
 * collects every view of one type in a tree, which is how the picker's day grid is reached.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.TransitServerRule
import com.quatador.mobile.client.android.abu.bus.TransitServerRule.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import util.DateValidatorHelper

@RunWith(RobolectricTestRunner::class)
class RailwayActivityTest {

    @get:Rule
    val server = TransitServerRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The departures listed on the page of the station named [name], once loaded. */
    private fun RailwayActivity.departures(name: String): List<String> {
        // rows is rewritten on each poll, so what returns is the last list read, and the loop ends
        // only once it is non-empty.
        var rows = emptyList<String>()
        waitFor {
            // Only pages whose view exists and whose status text starts with name count. Until
            // such a page appears, list is null and the row count is 0.
            val page = supportFragmentManager.fragments.filterIsInstance<TrainStationFragment>().mapNotNull { it.view }
                .firstOrNull { it.findViewById<TextView>(R.id.station_status).text.startsWith(name) }
            val list = page?.findViewById<ListView>(R.id.timetable_list)
            // Each row is its adapter item's toString, so assertions compare text forms such as
            // "06:04 Local 1101 → Shulin".
            rows = (0 until (list?.adapter?.count ?: 0)).map { list!!.adapter.getItem(it).toString() }
            rows.isNotEmpty()
        }
        return rows
    }

    /**
     * Depth first, the view before its children, so first takes the earliest match in tree order.
     */
    private fun <T : View> views(view: View, type: Class<T>): List<T> = (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: emptyList())

    @Test
    fun departuresOfTwoStationsForAPickedDateAndATrainsStops() {
        val intent = Intent(app, RailwayActivity::class.java).putExtra("title", "Railway")
            .putExtra("latitude", 25.0478).putExtra("longitude", 121.517)
        ActivityScenario.launch<RailwayActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val pager = activity.findViewById<ViewPager>(R.id.pager)
                // The adapter is expected to hold six station pages before any page is read.
                waitFor { pager.adapter?.count == 6 }
                // the page of the station nearest the position given: Taipei, its trains by departure
                assertEquals(2, pager.currentItem)
                // The trailing ", " stops the match at the station name; the status line goes on
                // with a date, as the later check with the picked date shows.
                assertEquals("06:04 Local 1101 → Shulin", activity.departures("Taipei, ").first())
                // Moving to page 4 makes its departures load, and departures waits for them.
                pager.currentItem = 4
                assertEquals("06:13 Local 1102 → Nangang", activity.departures("Banqiao, ").first())

                // the date picker offers today and the 29 days after it, no day before nor later
                shadowOf(activity).clickMenuItem(R.id.action_date)
                // The picker appears asynchronously, so its fragment is awaited by tag before it
                // is read.
                waitFor { activity.supportFragmentManager.findFragmentByTag("fragment_date_picker") != null }
                val picker = activity.supportFragmentManager.findFragmentByTag("fragment_date_picker") as MaterialDatePicker<*>
                val args = picker.requireArguments()
                @Suppress("DEPRECATION")
                val validator = args.keySet().firstNotNullOf { args.get(it) as? CalendarConstraints }.dateValidator
                // day(n) is the UTC day n days from today as DateValidatorHelper computes it. The
                // validator and the grid items are compared in that same form.
                val day = { offset: Int -> DateValidatorHelper.utcDay(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }) }
                assertTrue(validator.isValid(day(0)))
                assertTrue(validator.isValid(day(29)))
                // Day 30 and day -1 lie just outside the allowed range, so they check both ends of
                // it.
                assertFalse(validator.isValid(day(30)))
                assertFalse(validator.isValid(day(-1)))

                // tomorrow (today on a month's last day, whose next month is not on screen) is picked
                val offset = if (Calendar.getInstance().let { it.get(Calendar.DAY_OF_MONTH) == it.getActualMaximum(Calendar.DAY_OF_MONTH) }) 0 else 1
                // The picker's views live in its dialog's window, not in the activity's tree.
                val root = picker.requireDialog().window!!.decorView
                // The grid that holds the target day is chosen, since the picker's tree can hold
                // more than one month grid.
                val grid = views(root, android.widget.GridView::class.java).first { g -> (0 until g.adapter.count).any { g.adapter.getItem(it) == day(offset) } }
                val position = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == day(offset) }
                // getChildAt counts only laid-out children, so the adapter position is shifted by
                // firstVisiblePosition. For example, position 20 with position 3 first on screen
                // clicks child 17.
                grid.performItemClick(grid.getChildAt(position - grid.firstVisiblePosition), position, grid.adapter.getItemId(position))
                // The day is applied only when the confirm button is pressed, not when it is
                // clicked in the grid.
                root.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
                val picked = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time
                // The title uses the "MMM-dd EEE" pattern in the default locale, and waiting for
                // it shows the new date took effect.
                waitFor { activity.supportActionBar?.title == SimpleDateFormat("MMM-dd EEE", Locale.getDefault()).format(picked) }
                // The status line now carries the picked date in the default date format, so this
                // waits for the reloaded page rather than reading the old one.
                val first = activity.departures("Taipei, ${DateFormat.getDateInstance().format(picked)}")

                // a train's stops, from its row
                val list = activity.supportFragmentManager.fragments.filterIsInstance<TrainStationFragment>()
                    .first { it.view?.findViewById<TextView>(R.id.station_status)?.text?.startsWith("Taipei") == true }
                    .requireView().findViewById<ListView>(R.id.timetable_list)
                // Clicking the first row of the Taipei page opens the train dialog, found next by
                // its tag.
                list.performItemClick(list.getChildAt(0), 0, 0)
                waitFor { activity.supportFragmentManager.findFragmentByTag("fragment_dialog_train") != null }
                val dialog = (activity.supportFragmentManager.findFragmentByTag("fragment_dialog_train") as DialogFragment).requireDialog()
                // The wait lasts until the dialog's list holds the train's six stops.
                waitFor { dialog.findViewById<ListView>(R.id.train_list_view).adapter?.count == 6 }
                // The picked day's first departure must be the same train as the first one shown
                // before the date changed.
                assertEquals("06:04 Local 1101 → Shulin", first.first())
                assertEquals("Local 1101", dialog.findViewById<TextView>(R.id.name_text).text.toString())
                val stops = dialog.findViewById<ListView>(R.id.train_list_view).adapter
                assertEquals(listOf("Nangang", "Songshan", "Taipei", "Wanhua", "Banqiao", "Shulin"),
                    (0 until stops.count).map { (stops.getItem(it) as model.TrainStop).stationName })
            }
        }
    }

    @Test
    fun theHighSpeedRailKeepsOnlyItsOwnStationsOfWhichTheDataHasNone() {
        // Only train_type is given, with no position or title.
        val intent = Intent(app, RailwayActivity::class.java).putExtra("train_type", TrainType.HIGHSPEED.code)
        ActivityScenario.launch<RailwayActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val pager = activity.findViewById<ViewPager>(R.id.pager)
                // The pager turning visible marks the end of loading, and it must then hold no
                // pages.
                waitFor { pager.visibility == View.VISIBLE }
                assertEquals(0, pager.adapter!!.count)
            }
        }
    }
}
