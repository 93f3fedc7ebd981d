/*
 * Shows railway timetables as one swipeable page per station under a tab strip, opens on the
 * station nearest a location, and lets the user change the date and the station through dialogs.
 * TrainViewModel.trainData is observed from onCreate: each result either shows the empty state or
 * is filtered by the train_type extra and fed to DatePageAdapter, after which the pager moves to
 * the nearest station. refreshDisplay stores the selected date in the adapter, sets the title,
 * stamps lastRefreshDate and asks the view model to refresh. onResume chooses between requesting a
 * location, refreshing, or resetting the date once the last refresh is over ten minutes old. The
 * nested dialogs call back into the activity, either through a listener or by casting their host
 * activity, and the station picker reads the same activity-scoped view model.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import widget.TitleViews
import config.RegionFlags
import viewmodel.TrainViewModel
import model.TrainInfo
import model.TrainRegion
import model.TrainStation
import model.Timetable
import common.Features
import common.ThemeColors
import util.ActivityUtil
import utils.Analytics
import util.DateValidatorHelper
import util.DialogHelper
import tracking.TrackingAction
import tracking.TrackingEvent
import tracking.TrackingScreen
import permission.LocationPermissions
import base.BaseActivity
import dialog.AlertDialogBuilder
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoViewModel
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.BusTabLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * The main screen of Railway schedule.
 */
class RailwayActivity() : BaseActivity(), TrainStationFragment.Listener {
    /**
     * Last device fix accepted by updateLocation; it is replaced only by a fix more than 1000
     * metres away from it.
     */
    private var lastLocation: Location? = null
    /**
     * Set in onCreate only from positive latitude and longitude extras; it wins in resolveLocation
     * and stops onResume from requesting the device location.
     */
    private var requestedLocation: Location? = null
    /**
     * Null until refreshDisplay or the date picker sets it; refreshDisplay fills it with the
     * current time.
     */
    private var selectedDate: Date? = null

    /** Stores when last refreshed the train information.  */
    private var lastRefreshDate: Date? = null

    /**
     * Tracking values come from intent extras in onCreate; the event names default to an empty
     * string, which makes both dialogs skip sending their events.
     */
    private var i13nSpaceId: TrackingEvent? = null
    private var i13nScreenView: TrackingScreen? = null
    private lateinit var i13nEventNameCalendar: String
    private lateinit var i13nEventNameStation: String

    /**
     * Also obtained by StationPickerDialog through activityViewModels, so the picker sees the
     * station data this screen loaded.
     */
    private val viewModel: TrainViewModel by viewModels()

    private lateinit var tabs: BusTabLayout
    private lateinit var pager: ViewPager
    private lateinit var pageAdapter: DatePageAdapter
    private lateinit var progress: BusMangoLoader
    private lateinit var emptyView: BusEmptyView

    /**
     * Passed to StationPickerDialog, so that a tapped station moves the pager to that station's
     * page.
     */
    private val stationPickerListener = object : StationPickerDialog.StationPickerListener {
        override fun onStationSelected(station: TrainStation) {
            selectStation(station.id)
        }
    }

    /**
     * Called from the date picker's positive button and from onResume once the cached results are
     * older than ten minutes.
     */
    @Synchronized
    private fun setDate(date: Date) {
        selectedDate = date
        refreshDisplay()
    }

    @Synchronized
    private fun selectStation(stationId: String) {
        // A result of -1 means the station is not among the filtered pages; the pager then stays
        // where it is.
        val num = pageAdapter.indexOfStation(stationId)
        if (num > -1) {
            pager.currentItem = num
        }
    }

    private fun showDatePicker() {
        // With no date chosen yet, the picker opens on today.
        val date = selectedDate ?: Date()
        // Falls back to RAILWAY only when the intent has no extras at all; if the extras lack the
        // key, Bundle.getInt returns 0 and that code goes to TrainType.fromCode.
        val trainType =
            intent?.extras?.getInt("train_type")?.let { TrainType.fromCode(it) } ?: TrainType.RAILWAY
        val dialog = DatePickerHelper.factory.create(date, i13nSpaceId, i13nEventNameCalendar, trainType)
        DialogHelper.show(this, dialog, "fragment_date_picker")
    }

    private fun showStationPicker() {
        val title = resources.getString(R.string.railway_filter_docs)
        val trainType = intent?.extras?.getInt("train_type") ?: TrainType.RAILWAY.code
        // Any type other than RAILWAY opens the picker with every region group expanded.
        val showList = trainType != TrainType.RAILWAY.code

        val dialog = StationPickerDialog.StationPickerFactory.newInstance(
            title,
            trainType,
            showList,
            stationPickerListener,
            i13nSpaceId,
            i13nEventNameStation
        )
        DialogHelper.show(dialog, supportFragmentManager, "fragment_station_picker")
    }

    /**
     * Chooses the title, message and icon by the current region flag; the retry button calls
     * refreshDisplay, which asks the view model to load again.
     */
    private fun buildEmptyState(context: Context) {
        val useNewRegions = RegionFlags.instance.current().enabled()
        val title: String
        val message: String
        if (useNewRegions) {
            title = context.getString(R.string.railway_load_fail_title_expand)
            message = context.getString(R.string.railway_load_fail_message_expand)
        } else {
            title = context.getString(R.string.railway_load_fail_title)
            message = context.getString(R.string.railway_load_fail_message)
        }
        val buttonLabel = context.getString(R.string.load_fail_try_agin)
        val icon =
            if (useNewRegions) R.drawable.ic_web_dark else R.drawable.ic_web_black_56dp
        emptyView.builder()
            .icon(icon)
            .title(title)
            .subtitle(message)
            .button(buttonLabel)
            .onButtonClick {
                refreshDisplay()
            }
            .build()
            .show()
    }

    /**
     * Linear scan for the closest station. Location null or an empty list gives 0, and a tie keeps
     * the earlier index because the comparison is strict.
     */
    private fun nearestStationIndex(location: Location?, stations: List<TrainStation>): Int {
        if (location == null) {
            return 0
        }

        var nearestIndex = 0
        // One scratch Location is reused, with its coordinates overwritten for each station.
        val stationLocation = Location("")
        var shortestDistance = Float.MAX_VALUE
        stations.forEachIndexed { index, station ->
            stationLocation.longitude = station.longitude
            stationLocation.latitude = station.latitude
            val distance = stationLocation.distanceTo(location)
            if (distance < shortestDistance) {
                nearestIndex = index
                shortestDistance = distance
            }
        }

        return nearestIndex
    }

    private fun resolveLocation(): Location? {
        // Priority: the location passed in the intent, then the last accepted fix, then the last
        // known location.
        return requestedLocation ?: lastLocation ?: LocationPermissions.lastKnownLocation()
    }

    /**
     * Update [lastLocation] if different enough, and refresh UI.
     */
    private fun updateLocation(location: Location?) {
        // Without a fix the data is still loaded; the pager then opens on the first station.
        if (location == null) {
            refreshDisplay()
            return
        }
        // The first fix always counts, because the distance defaults to Float.MAX_VALUE. A fix 800
        // m from the last one is ignored with no refresh; one 1500 m away is stored and triggers a
        // refresh.
        val distance = lastLocation?.let { location.distanceTo(it) } ?: Float.MAX_VALUE
        if (distance > 1000f) {
            lastLocation = location
            refreshDisplay()
        }
    }

    /** Refresh display with the current selected [selectedDate]. */
    @Synchronized
    private fun refreshDisplay() {
        // Stores the default date so that later calls and the date picker reuse it.
        val date = selectedDate ?: Date().apply {
            selectedDate = this
        }
        // The adapter uses this date only when it builds page fragments, which happens after the
        // next trainData result calls setStations.
        pageAdapter.setSelectedDate(date)
        // Title pattern: abbreviated month, day of month and abbreviated weekday, in the device
        // locale.
        val format = SimpleDateFormat("MMM-dd EEE", Locale.getDefault())
        ActivityUtil.setTitle(this, format.format(date))
        // onResume compares this timestamp against the ten-minute limit.
        lastRefreshDate = Date()
        // The result arrives through the trainData observer registered in onCreate.
        viewModel.refresh()
    }

    /**
     * Called by a station page when a timetable row is tapped; the dialog is given the formatted
     * selected date and the train id.
     */
    override fun onTimetableClicked(stationId: String, timetable: Timetable) {
        val trainId = timetable.trainId
        val dialog = TrainInfoDialog.TrainInfoDialogFactory.newInstance(
            RailwayUtils.formatDate(selectedDate ?: Date()),
            trainId
        )
        DialogHelper.show(dialog, supportFragmentManager, "fragment_dialog_train")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The casts return null when an extra is missing or has another type, and the tracking
        // calls are then skipped.
        i13nScreenView = intent?.getSerializableExtra("i13n_screen_view") as? TrackingScreen
        i13nSpaceId = intent?.getSerializableExtra("i13n_space_id") as? TrackingEvent
        i13nEventNameCalendar = intent?.getStringExtra("i13n_click_calendar") ?: ""
        i13nEventNameStation = intent?.getStringExtra("i13n_select_stations") ?: ""
        val titleResource = intent?.getStringExtra("title") ?: ""
        setContentView(R.layout.activity_railway)

        ActivityUtil.setTitle(this, titleResource)
        ActivityUtil.enableUp(this)

        // Prepare tab layout and viewpager
        val theme = ThemeColors(this)
        tabs = findViewById<BusTabLayout>(R.id.tab_layout)
        tabs.setBackgroundColor(theme.background())
        // Tabs and pager stay hidden, with the loader shown, until the first trainData result.
        tabs.visibility = View.GONE
        pager = findViewById<ViewPager>(R.id.pager)
        pageAdapter = DatePageAdapter(supportFragmentManager)
        pager.adapter = pageAdapter
        pager.visibility = View.GONE
        progress = findViewById<BusMangoLoader>(R.id.progress_loader)
        progress.visibility = View.VISIBLE
        emptyView = findViewById<BusEmptyView>(R.id.no_content_layout)

        // Paired with RailwayUtils.release in onDestroy.
        RailwayUtils.prepare(this, false)

        val trainType =
            intent?.extras?.getInt("train_type") ?: TrainType.RAILWAY.code

        // A null result, a failed result and an empty station list all end in the empty state.
        viewModel.trainData.observe(this) { data ->
            val stations = data?.getOrNull()?.stations
            if (stations.isNullOrEmpty()) {
                tabs.visibility = View.GONE
                pager.visibility = View.GONE
                progress.visibility = View.GONE
                buildEmptyState(this)
            } else {
                // The nearest index is computed on the filtered list so that it matches the
                // adapter's page positions.
                val filteredStations = filterTrains(trainType, stations)
                val nearestStationIndex = nearestStationIndex(resolveLocation(), filteredStations)
                pageAdapter.setStations(filteredStations)
                tabs.visibility = View.VISIBLE
                pager.visibility = View.VISIBLE
                progress.visibility = View.GONE
                // The tabs are rebuilt after setStations, so they take the new page titles.
                tabs.setupWithViewPager(pager)
                pager.currentItem = nearestStationIndex
                emptyView.hide()
            }
        }
        // A missing extra reads as -1.0, and only values above zero on both axes are accepted.
        // launchHighSpeedSchedule's defaults therefore leave requestedLocation null.
        val latitude = intent?.getDoubleExtra("latitude", -1.0) ?: -1.0
        val longitude = intent?.getDoubleExtra("longitude", -1.0) ?: -1.0
        if (latitude > 0.0 && longitude > 0.0) {
            val location = Location("busStopLocation")
            location.setLatitude(latitude)
            location.setLongitude(longitude)
            requestedLocation = location;
        }
        if (requestedLocation == null) {
            ActivityUtil.showError(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.railway_filter, menu)
        // The menu holds the date and station actions handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        RailwayUtils.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_date) {
            showDatePicker()
        } else if (item.itemId == R.id.action_station) {
            showStationPicker()
        }
        // Every item also goes to the superclass, which is where Up navigation is handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val screenView = i13nScreenView
        val currentSpaceId = i13nSpaceId
        // The screen view is sent only when both tracking extras were supplied.
        if (currentSpaceId != null && screenView != null) {
            Analytics.sendScreenView(screenView) {
                spaceId(currentSpaceId)
            }
        }
        // No refresh has happened yet, so this is the first resume.
        if (lastRefreshDate == null) {
            if (requestedLocation == null) {
                // updateLocation refreshes even when no fix comes back, so the data still loads.
                lifecycleScope.launch {
                    updateLocation(LocationPermissions.requestLocation(false, "railway", applicationContext)?.location)
                }
            } else {
                refreshDisplay()
            }
        } else {
            // If exceed 10 minutes from last refreshed time, treat it as an invalid cached results.
            val now = Date()
            // 600000 ms is ten minutes. Resuming 11 minutes after a refresh resets the date to now
            // and refreshes. After 5 minutes, a location is requested and the screen refreshes
            // only if the fix has moved more than 1000 m; with requestedLocation set, nothing
            // happens.
            if (now.time - (lastRefreshDate?.time ?: 0L) > 600000L) {
                setDate(now)
            } else if (requestedLocation == null) {
                lifecycleScope.launch {
                    updateLocation(LocationPermissions.requestLocation(false, "railway", applicationContext)?.location)
                }
            }
        }
    }

    /**
     * Pager adapter showing one page per train station.
     */
    class DatePageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * Handed to each page fragment as it is created.
         */
        private var selectedDate: Date = Date()
        private var stations: List<TrainStation> = listOf()

        fun indexOfStation(stationId: String): Int {
            // Returns the first matching position, so duplicate ids resolve to the earliest page,
            // and -1 when there is no match.
            return stations
                .mapIndexed { index, station -> if (station.id == stationId) index else null }
                .filterNotNull()
                .let { indexes ->
                    if (indexes.isNotEmpty()) indexes[0] else -1
                }
        }

        fun setSelectedDate(date: Date) {
            selectedDate = date
        }

        fun setStations(data: List<TrainStation>) {
            stations = data
            // Together with POSITION_NONE this recreates every page, so all pages pick up the
            // current selectedDate.
            notifyDataSetChanged()
        }

        override fun getCount(): Int = stations.size

        override fun getItem(position: Int): Fragment = stations[position].run {
            TrainStationFragment.factory.newInstance(selectedDate, id, name, englishName, subtitle)
        }

        /**
         * Reporting every page as gone makes notifyDataSetChanged rebuild them all.
         */
        override fun getItemPosition(`object`: Any): Int = POSITION_NONE

        override fun getPageTitle(position: Int): CharSequence = stations[position].name
    }

    /** Helper class for creating date picker dialog.  */
    class DatePickerHelper(
        private val spaceId: TrackingEvent?,
        private val eventName: String,
        private val trainType: TrainType
    ) {

        /** Creates a [MaterialDatePicker] object with given parameters.  */
        fun buildPicker(date: Date): MaterialDatePicker<*> {
            // The latest selectable day is today plus maxDaysAhead - 1; a value of 30 allows today
            // and the next 29 days.
            val maxDate = Calendar.getInstance()
            maxDate.add(
                Calendar.DAY_OF_MONTH,
                trainType.maxDaysAhead() - 1
            )
            // The range starts at today in UTC and ends at maxDate; the validator bounds the
            // selectable days against maxDate as well.
            val constraintsBuilder = CalendarConstraints.Builder()
                .setStart(MaterialDatePicker.todayInUtcMilliseconds())
                .setEnd(maxDate.timeInMillis)
                .setValidator(DateValidatorHelper.pointForward(maxDate))
            val builder = MaterialDatePicker.Builder.datePicker().setTitleText("")
            val tz = TimeZone.getDefault()
            // The preselected day comes from the given date's millis and the default time zone.
            val picker = DateSelection.select(builder, date.time, tz)
                .setCalendarConstraints(constraintsBuilder.build())
                .build()

            // The picker reports a UTC midnight; DateSelection.toLocal converts it to the local
            // time zone, and the date reaches setDate only when the host activity is a
            // RailwayActivity.
            picker.addOnPositiveButtonClickListener { utc ->
                sendEventWithLabel(TrackingAction.SELECT_DATE.label(), "done")
                val calendar = Calendar.getInstance()
                val localTz = calendar.timeZone
                calendar.timeInMillis = DateSelection.toLocal(utc, localTz, 0, 0)
                val activity = picker.activity
                (activity as? RailwayActivity)?.setDate(calendar.time)
            }

            picker.addOnNegativeButtonClickListener { sendEventWithLabel(TrackingAction.SELECT_DATE.label(), "cancel") }
            return picker
        }

        /**
         * Nothing is sent without a space id and a non-empty event name.
         */
        private fun sendEventWithLabel(action: String, label: String) {
            if (spaceId != null && eventName.isNotEmpty()) {
                Analytics.sendEvent(eventName) {
                    this.spaceId(spaceId)
                    this.extras {
                        this.put(action, label)
                    }
                }
            }
        }

        companion object {
            /** Factory for creating date picker dialogs.  */
            val factory = DatePickerFactory()
        }

        class DatePickerFactory {
            fun create(date: Date, spaceId: TrackingEvent?, eventName: String, trainType: TrainType): DialogFragment =
                DatePickerHelper(spaceId, eventName, trainType).buildPicker(date)
        }
    }

    /**
     * Adapter listing train regions and their stations.
     */
    class RegionListAdapter(
        context: Context,
        private val regions: List<TrainRegion>,
        // Expands every group when it is shown.
        private val expandGroups: Boolean
    ) : BaseExpandableListAdapter() {
        /**
         * Both star drawables are built once and shared by all rows: amber at 16dp and grey at
         * 12dp.
         */
        private val starIconLarge: IconDrawable = IconDrawable(context, MaterialIcons.md_star)
        private val starIconSmall: IconDrawable

        init {
            starIconLarge.color(ContextCompat.getColor(context, R.color.bus_amber))
            starIconLarge.sizeDp(16)

            starIconSmall = IconDrawable(context, MaterialIcons.md_star)
            starIconSmall.color(ContextCompat.getColor(context, R.color.bus_grey2))
            starIconSmall.sizeDp(12)
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any =
            regions[groupPosition].stations[childPosition]

        /**
         * Packs both positions into one id; group 2, child 7 gives 20007. Ids stay distinct while
         * a group has fewer than 10000 children.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long =
            (groupPosition * 10000 + childPosition).toLong()

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            // Reuses the recycled row when there is one and inflates a new one otherwise.
            val view = convertView ?: LayoutInflater.from(parent?.context)
                .inflate(R.layout.list_item_station, null)
            val station = regions[groupPosition].stations[childPosition]

            val stationName = view.findViewById<TextView>(R.id.name)
            stationName.text = station.name

            val starIcon = view.findViewById<ImageView>(R.id.star_level)
            // A level of 5 or more shows the large amber star, 3 or 4 the small grey star; below 3
            // the icon is cleared, so a recycled row loses any star it had.
            when {
                station.starLevel >= 5 -> {
                    starIcon.setImageDrawable(starIconLarge)
                }
                station.starLevel >= 3 -> {
                    starIcon.setImageDrawable(starIconSmall)
                }
                else -> {
                    starIcon.setImageDrawable(null)
                }
            }

            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int = regions[groupPosition].stations.size

        override fun getGroup(groupPosition: Int): Any = regions[groupPosition]

        override fun getGroupCount(): Int = regions.size

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            val view = convertView ?: LayoutInflater.from(parent?.context)
                .inflate(R.layout.list_group_region, null)
            // Each bind expands its own group, so groups open as they are drawn.
            if (expandGroups) {
                (parent as? ExpandableListView)?.expandGroup(groupPosition)
            }
            val region = regions[groupPosition]
            val regionName = view.findViewById<TextView>(R.id.name)
            regionName.text = region.name
            return view
        }

        /**
         * Ids are not declared stable.
         */
        override fun hasStableIds(): Boolean = false

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
    }

    /**
     * Adapter listing the stops of a train.
     */
    class TrainInfoAdapter(private val trainInfo: TrainInfo) : BaseAdapter() {

        override fun getCount(): Int = trainInfo.stops.size

        override fun getItem(position: Int): Any = trainInfo.stops[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Missing arrival or departure times are shown with the railway_bottom_sheet_time_null
         * text.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(parent?.context)
                .inflate(R.layout.list_item_trip, null)
            val stop = trainInfo.stops[position]

            view.findViewById<TextView>(R.id.trip_station).text = stop.stationName
            val emptyTime = view.context.getString(R.string.railway_bottom_sheet_time_null)
            view.findViewById<TextView>(R.id.arrival_time).text = RailwayUtils.timeString(stop.arrival, emptyTime)
            view.findViewById<TextView>(R.id.departure_time).text = RailwayUtils.timeString(stop.departure, emptyTime)

            return view
        }
    }

    /** Dialog for selecting a station.  */
    class StationPickerDialog :
        DialogFragment(),
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnChildClickListener {
        private lateinit var listView: ExpandableListView
        private var listener: StationPickerListener? = null
        private lateinit var regions: List<TrainRegion>
        private var spaceId: TrackingEvent? = null
        private var eventName: String? = null
        private val viewModel: TrainViewModel by activityViewModels()
        /**
         * Position of the group that is open; -1 means none.
         */
        private var expandedGroup = -1

        private fun sendStationSelection(action: String, label: String) {
            val currentSpaceId = spaceId
            val currentEventName = eventName
            // Both a space id and a non-empty event name are required before anything is sent.
            if (currentSpaceId != null && !currentEventName.isNullOrEmpty()) {
                Analytics.sendEvent(currentEventName) {
                    this.spaceId(currentSpaceId)
                    this.extras {
                        this.put(action, label)
                    }
                }
            }
        }

        interface StationPickerListener {
            fun onStationSelected(station: TrainStation)
        }

        override fun onChildClick(
            parent: ExpandableListView,
            v: View?,
            groupPosition: Int,
            childPosition: Int,
            id: Long
        ): Boolean {
            // Indexes the filtered regions built in onCreateDialog, so the positions match the
            // list shown.
            listener?.onStationSelected(regions[groupPosition].stations[childPosition])
            dialog?.dismiss()
            // Returns false after dismissing, so the click is not reported as consumed.
            return false
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments?.getString(TITLE_KEY) ?: ""
            val trainType =
                arguments?.getInt(FILTER_REGIONS_KEY) ?: TrainType.RAILWAY.code
            val showList: Boolean =
                arguments?.getBoolean(EXPAND_LIST_KEY) ?: false
            val inflater = LayoutInflater.from(requireContext())
            val view = inflater.inflate(R.layout.dialog_station_picker, null)
            // Reads the current value once without observing it; if no data has loaded yet, the
            // list is empty.
            val trainData = viewModel.trainData.value
            // The same train-type filter as the pages is applied to the region names.
            regions = filterTrains(trainType, trainData?.getOrNull()?.regions ?: emptyList())
            listView = view.findViewById(R.id.station_list)
            listView.setAdapter(RegionListAdapter(requireContext(), regions, showList))
            listView.setOnChildClickListener(this)
            listView.setOnGroupExpandListener(this)
            spaceId = arguments?.getSerializable(SPACE_ID_KEY) as? TrackingEvent
            eventName = arguments?.getString(EVENT_NAME_KEY) ?: ""

            return AlertDialogBuilder(requireContext())
                .setCustomTitle(TitleViews.create(requireContext(), title))
                .setView(view)
                .setPositiveButton(R.string.navi_btn_ok) { dialog, _ ->
                    sendStationSelection(TrackingAction.SELECT_STATION.label(), "done")
                    dialog.dismiss()
                }
                .create()
        }

        override fun onGroupExpand(groupPosition: Int) {
            // Accordion behaviour: opening group 3 while group 1 is open collapses group 1.
            if (expandedGroup != -1 && expandedGroup != groupPosition) {
                listView.collapseGroup(expandedGroup)
            }
            expandedGroup = groupPosition
        }

        companion object StationPickerFactory {
            private const val TITLE_KEY = "title"
            private const val SPACE_ID_KEY = "i13n_space_id"
            private const val EVENT_NAME_KEY = "i13n_event_name"
            private const val FILTER_REGIONS_KEY = "filter_regions"
            private const val EXPAND_LIST_KEY = "is_expand_list"

            /**
             * Returns a new [StationPickerDialog] with specified parameters.
             *
             * @param title the title for the dialog.
             */
            fun newInstance(
                title: String,
                trainType: Int,
                showList: Boolean,
                listener: StationPickerListener,
                spaceId: TrackingEvent?,
                eventName: String
            ): StationPickerDialog {
                val dialog = StationPickerDialog()
                // The listener is kept in a field rather than in the arguments.
                dialog.listener = listener
                val arguments = Bundle()
                arguments.putString(TITLE_KEY, title)
                arguments.putInt(FILTER_REGIONS_KEY, trainType)
                arguments.putBoolean(EXPAND_LIST_KEY, showList)
                // The space id is stored only when present, so the dialog reads null back.
                spaceId?.let {
                    arguments.putSerializable(SPACE_ID_KEY, it)
                }
                arguments.putString(EVENT_NAME_KEY, eventName)
                dialog.arguments = arguments
                return dialog
            }
        }
    }

    /** Dialog for showing the [TrainInfo] schedule.*/
    class TrainInfoDialog : DialogFragment() {
        private lateinit var listView: ListView
        private lateinit var progress: BusMangoLoader
        private lateinit var nameText: TextView
        private lateinit var remarkText: TextView
        private var adapter: TrainInfoAdapter? = null
        /**
         * The view model is scoped to this dialog and created through its own Factory.
         */
        private val viewModel: TrainInfoViewModel by viewModels {
            TrainInfoViewModel.Factory()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val trainId = arguments?.getString(TRAIN_ID_KEY) ?: ""
            val inflater = LayoutInflater.from(context)
            val layout = inflater.inflate(R.layout.dialog_train_info, null)
            listView = layout.findViewById(R.id.train_list_view)
            progress = layout.findViewById(R.id.train_progress_loader)
            nameText = layout.findViewById(R.id.name_text)
            remarkText = layout.findViewById(R.id.remark_text)
            val theme = ThemeColors(requireActivity())
            nameText.setBackgroundColor(theme.background())
            // Schedules are requested in Chinese under a Chinese locale and in English otherwise.
            viewModel.load(trainId, if (Features.isChineseLocale()) "zh" else "en")
            viewModel.info.observe(this) { data ->
                data.getOrNull()?.let {
                    adapter = TrainInfoAdapter(it)
                    nameText.text = it.name
                    remarkText.text = it.remark
                    progress.visibility = View.GONE
                    listView.adapter = adapter
                }
            }
            return AlertDialogBuilder(requireContext())
                .setView(layout)
                .setPositiveButton(R.string.navi_btn_ok) { dialog, _ -> dialog.dismiss() }
                .create()
        }

        companion object TrainInfoDialogFactory {
            private const val DATE_KEY = "date"
            private const val TRAIN_ID_KEY = "trainId"

            /**
             * Packs the date and train id into the arguments; onCreateDialog reads the train id
             * from them.
             */
            fun newInstance(date: String, trainId: String): TrainInfoDialog {
                val dialog = TrainInfoDialog()
                val args = Bundle()
                args.putString(DATE_KEY, date)
                args.putString(TRAIN_ID_KEY, trainId)
                dialog.arguments = args
                return dialog
            }
        }
    }

    companion object RailwayLauncher {

        /**
         * For RAILWAY, stations and regions whose name contains the HSR label are dropped. For
         * HIGHSPEED, only those containing it are kept, and items of any other type pass through
         * because null is not false. Any other code keeps the whole list.
         */
        private fun <T: Any> filterTrains(trainType: Int, list: List<T>): List<T> {
            // The label matched depends on whether the locale is Chinese.
            val TRAIN_NAME_HSR = if (Features.isChineseLocale()) "高鐵" else "HSR"
            return list.filter {
                when (trainType) {
                    TrainType.RAILWAY.code -> !(it is TrainStation && it.name.contains(TRAIN_NAME_HSR)
                            || it is TrainRegion && it.name.contains(TRAIN_NAME_HSR))
                    TrainType.HIGHSPEED.code -> when(it) {
                        is TrainStation -> it.name.contains(TRAIN_NAME_HSR)
                        is TrainRegion -> it.name.contains(TRAIN_NAME_HSR)
                        else -> null
                    } != false
                    else -> true
                }
            }
        }


        /**
         * Launches the High Speed Train Schedule page.
         */
        fun launchHighSpeedSchedule(
            context: Context,
            longitude: Double = -1.0,
            latitude: Double = -1.0,
        ) {
            // Sets every extra that onCreate and onResume read; the default coordinates of -1.0
            // fail the positive check, so no requested location is used.
            val title = context.resources.getString(R.string.highspeed_schedule)
            val intent = Intent(context, RailwayActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("train_type", TrainType.HIGHSPEED.code)
            intent.putExtra("longitude", longitude)
            intent.putExtra("latitude", latitude)
            intent.putExtra("i13n_screen_view", TrackingScreen.HSRSchedule)
            intent.putExtra("i13n_space_id", TrackingEvent.HighSpeedRailSchedule)
            intent.putExtra("i13n_click_calendar", "highspeedrail_schedule_calendar")
            intent.putExtra("i13n_select_stations", "highspeedrail_schedule_station")
            context.startActivity(intent)
        }
    }
}
