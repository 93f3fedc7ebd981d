/*
 * Shows one bus route as a tabbed pager with one page per direction, each page a RouteFragment fed
 * with that direction's stop estimations. RouteEstimationViewModel is built in onCreate from the
 * route key, which comes from the intent or from a stop extra; its LiveData streams for route
 * info, per-direction stop lists, refresh ticks, direction states, favorite state and errors are
 * each observed there, and only then is start() called. Results from the stops stream rebuild the
 * StopsViewPagerAdapter, which builds pages on demand and attaches to each the matching estimation
 * stream and the last known location. Menu actions, dialog results received through
 * fragment-result keys, and the remote controller all feed back into the view model, the snackbar
 * helper or the analytics helpers. The location flow runs when permission is already granted:
 * after stops arrive and on each resume it requests a position, pushes it into the pages and
 * starts the direction detector, which onPause stops again.
 */
package com.quatador.mobile.client.android.abu.bus.route

import ads.AdScreen
import alert.AlertBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import appcore.AppConfig
import environment.BuildType
import appcore.PerformanceTracker
import theme.ThemeColors
import appcore.Tutorials
import base.BaseActivity
import busdata.BusRoute
import busdata.BusStopInfo
import busdata.RouteDirection
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountSession
import com.quatador.mobile.client.android.abu.bus.core.alarm.AlarmService
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.model.RouteReportRating
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.BusTabLayout
import com.quatador.mobile.client.android.abu.bus.ui.CounterTextView
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import ads.ViewModelConfig
import dialog.ActionDialog
import dialogs.ConfirmDialog
import dialogs.ImageDialog
import direction.DirectionDetector
import estimation.StopEstimation
import utils.ActivityLauncher
import util.DensityUtil
import util.DialogHelper
import utils.ToastDismissCallback as DismissListener
import ext.listenDialogResult
import ext.listenDialogResults
import ext.loadDefault
import ext.setToolbarTitle
import ext.setupToolbar
import ext.showSnackbar
import utils.showToast
import util.yi13nSend
import util.yi13nSendScreenView
import flags.Flags
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import permission.LocationPermissions
import placement.PromoPage
import preferences.ReminderPreferences
import promo.PromoPresenter
import promotion.PromotionManager
import remote.RemoteController
import remote.RemoteStopAction
import report.RouteReportViewModel
import retrofit2.HttpException
import stops.RouteFragment
import tracker.BusTraceDialog
import tracking.EventParam
import tracking.LinkParam
import tracking.TrackingEvent
import tracking.TrackingScreen
import tutorial.TutorialConfig
import weburl.RouteUrls

/**
 * Also listens to stop-list events from the pages through StopRecyclerView.OnStopListener; the
 * override of each callback is further down.
 */
class RouteActivityV2 : BaseActivity(), StopRecyclerView.OnStopListener {
    /**
     * Pager adapter with one page per route direction. getCount follows titles while getItem
     * indexes routeStops, so every position below titles.size must also exist in routeStops.
     */
    private class StopsViewPagerAdapter(
        activity: RouteActivityV2,
        private val stop: BusStopInfo?
    ) : FragmentStatePagerAdapter(activity.supportFragmentManager, 1) {
        /**
         * Filled only by getItem and keyed by position. A later getItem for the same position
         * replaces the entry, and nothing else removes entries.
         */
        private val fragments: SparseArray<Fragment> = SparseArray()
        /**
         * Holds the activity weakly, so the adapter itself does not keep the activity reachable.
         */
        private val activityRef: WeakReference<RouteActivityV2> = WeakReference(activity)
        private val routeStops: MutableList<RouteDirection> = ArrayList()
        private val titles: MutableList<String> = ArrayList()

        /**
         * Returns null for any position that getItem has not built yet, so callers must allow for
         * a missing page.
         */
        fun getFragmentAt(index: Int): Fragment? {
            return fragments.get(index)
        }

        /**
         * Reads titles directly, so a position outside the current titles list throws.
         */
        override fun getPageTitle(position: Int): String {
            return titles[position]
        }

        /**
         * Replaces both lists together. A null stops list leaves routeStops empty even while
         * titles is filled.
         */
        fun update(stops: List<RouteDirection>?, stopNames: List<String>) {
            routeStops.clear()
            if (stops != null) {
                routeStops.addAll(stops)
            }
            titles.clear()
            titles.addAll(stopNames)
            // Together with getItemPosition returning POSITION_NONE, this makes the pager drop and
            // rebuild every page rather than keep the old ones.
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return titles.size
        }

        /**
         * The page whose direction has the same path id as the stop given at construction is built
         * with that stop; every other page is built without one. For example, with a stop on path
         * 7 and directions on paths 5 and 7, only position 1 gets the stop.
         */
        override fun getItem(position: Int): Fragment {
            val pathId = routeStops[position].getPathId()
            val fragment = if (stop != null && pathId == stop.getPathId()) {
                RouteFragment.newInstance(stop)
            } else {
                RouteFragment.newInstance()
            }
            fragments.put(position, fragment)
            return fragment
        }

        /**
         * Reports every page as gone on each data change. Each page is therefore recreated and
         * passes through instantiateItem again, where it picks up the current estimation stream
         * and location.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * super.instantiateItem either reuses a fragment the manager already holds or calls
         * getItem. Either way, the fragment is then wired to the activity's current state.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            val activity = activityRef.get()
            if (activity != null) {
                // Null when the view model has no stop lists yet or has fewer lists than
                // positions. In that case the page is left without a stream.
                val liveData = activity.getEstimationLiveData(position)
                if (liveData != null) {
                    (fragment as? RouteFragment)?.setLiveData(liveData)
                }
                // Hands over the location stored by onLocationReceived, so a page created after
                // the fix still starts with it.
                activity.location?.let { (fragment as? RouteFragment)?.updateLocation(it) }
            }
            return fragment
        }
    }

    /**
     * Assigned in onCreate before any observer or menu code reads it.
     */
    private lateinit var routeEstimationVM: RouteEstimationViewModel
    /**
     * The last successful route from routeInfoLiveData, or null before the first result and after
     * a failed one. Menu actions, dialogs and page titles all depend on it.
     */
    private var routeInfo: BusRoute? = null
    /**
     * Set only when the activity was opened with a stop instead of a route key. It selects the
     * starting tab and the page that receives the stop.
     */
    private var stop: BusStopInfo? = null
    /** The user's last position, handed to each page as it is made. */
    private var location: Location? = null
    private lateinit var viewpager: ViewPager
    private lateinit var tabLayout: BusTabLayout
    private lateinit var counterTextView: CounterTextView
    private lateinit var emptyView: BusEmptyView
    private lateinit var loader: BusMangoLoader
    /**
     * Kept from onCreateOptionsMenu so the favorite observer can retitle the menu item. It is null
     * until the menu exists, and onPrepareOptionsMenu catches up after that.
     */
    private var menu: Menu? = null
    private val rootView: View by lazy { findContentRoot() }
    private val screen: TrackingEvent = TrackingEvent.BusRouteV2
    private val trackingScreen: TrackingScreen = TrackingScreen.BusRouteV2
    private val reportViewModel: RouteReportViewModel by viewModels()
    /**
     * Both promotion managers are checked in onTrackerSave and handed to promoPresenter in
     * dismissEstimation.
     */
    private val primaryPromotions: PromotionManager by lazy { PromotionManager() }
    private val secondaryPromotions: PromotionManager by lazy { PromotionManager() }
    /**
     * The same instance is given to the view model factory. It is started from
     * onLocationPermissionGranted and stopped in onPause.
     */
    private val directionDetector: DirectionDetector by lazy { DirectionDetector() }
    private val promoPresenter = PromoPresenter(this)

    /**
     * Passed to RemoteController.init so that remote action items reach onActionItem, which tracks
     * them.
     */
    private val actionItemListener: ActionDialog.ActionItemListener = object : ActionDialog.ActionItemListener {
        override fun onActionItem(actionItem: String) {
            this@RouteActivityV2.onActionItem(actionItem)
        }
    }

    /**
     * Attached to a snackbar only when promotions may follow its dismissal; see onReportProblem
     * and onTrackerSave.
     */
    private val dismissListener: DismissListener = object : DismissListener {
        override fun onDismiss() {
            dismissEstimation()
        }
    }

    /**
     * Created as a field so it exists before onCreate. When a migration result comes back, it
     * refreshes the estimations with refresh(true).
     */
    private val migrationHelper = MigrationActivity.MigrationResultObserver(this) {
        routeEstimationVM.refresh(true)
    }

    /**
     * Picks the stream for one direction by position from the view model's list. getOrNull gives
     * null for out-of-range positions or no value, and the catch also returns null if this runs
     * before onCreate assigns routeEstimationVM, because reading an unset lateinit throws.
     */
    private fun getEstimationLiveData(position: Int): LiveData<List<StopEstimation>>? {
        return try {
            routeEstimationVM.stopsLiveData.value?.getOrNull(position)
        } catch (e: Exception) {
            null
        }
    }

    private fun getPrimaryPromotion() = primaryPromotions.getPendingPromotion()

    private fun getSecondaryPromotion() = secondaryPromotions.getPendingPromotion()

    /**
     * Registers listeners for the request keys that this screen's dialogs answer with: the
     * time-issue ConfirmDialog, the BusTraceDialog from showRouteNameDialog, and the
     * RouteReportDialog. Called last in onCreate.
     */
    private fun setUpFragmentResults() {
        val resultManager = supportFragmentManager
        resultManager.listenDialogResult("dialog_action_goto_info", this) { bundle ->
            yi13nSend("report_problem_action") {
                screen(this@RouteActivityV2.screen)
                extras { put(LinkParam.SLK.value(), "goto_info") }
            }
            // If the route has not loaded yet, the answer is tracked but nothing opens.
            val route = routeInfo
            if (route != null) {
                openRouteInfoFromDialog(route.getRouteKey())
            }
        }

        resultManager.listenDialogResults(
            "dialog_action_add_tracker", this,
            { onTrackerSave() },
            { onTrackerCancel() }
        )

        // Reads the "routeKey" and "stop" entries from the result bundle. A missing routeKey comes
        // back as 0 from getInt.
        resultManager.setFragmentResultListener("dialog_action_route_favorite", this) { _, result ->
            @Suppress("DEPRECATION")
            submitRouteRatingFromMenu(result.getInt("routeKey"), result.getParcelable("stop"))
        }

        // The first callback shows a disconnect snackbar whose dismiss listener does nothing, so
        // no promotion follows it. The second shows the permission hint anchored to the counter
        // view.
        RemoteController.init(
            this,
            {
                showMessage(getString(R.string.remote_disconnected), true, object : DismissListener {
                    override fun onDismiss() {
                    }
                })
            },
            {
                // The hint is shown only on API level 31 and above; below that the callback does
                // nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    RemoteController.showPermissionHint(
                        this,
                        DensityUtil.dp(R.dimen.snackbar_bottom_offset, this),
                        findViewById<View>(R.id.counter_text_view)
                    )
                }
            },
            actionItemListener = actionItemListener
        )

        // Deferred through doWhenIdle. The offset sums the toolbar height, the counter view's
        // height and the snackbar bottom offset, and the counter's height stays zero until that
        // view has been laid out.
        promoPresenter.doWhenIdle {
            migrationHelper.launchMigration(
                getToolbarHeight() + counterTextView.height + DensityUtil.dp(R.dimen.snackbar_bottom_offset, this),
                TutorialConfig(
                    screen,
                    trackingScreen,
                    "bus_route_remote_tutorial",
                    "bus_route_remote_data_error",
                    "bus_route_remote_error"
                )
            )
        }
    }

    /**
     * Opens the chosen stop through the remote controller, with the action built for that stop.
     */
    override fun onStopSelected(routeKey: Int, stop: BusStopInfo) {
        RemoteController.openStop(stop, RemoteStopAction(this, stop).create(), this)
    }

    /**
     * Only tracks the event; it has no other effect.
     */
    fun onNearbyStopClick() {
        sendTrackingEvent(
            "bus_route_nearby_stop",
            null,
            null
        )
    }

    fun onActionItem(item: String) {
        sendTrackingEvent(
            "bus_route_action",
            LinkParam.SLK.value(),
            item
        )
    }

    override fun createConfig(): ViewModelConfig {
        return ViewModelConfig(AdScreen.Type.RouteInfo, false)
    }

    /**
     * Called with the new favorite state after a toggle. It sends an event with "favorite_add" or
     * "favorite_remove" and shows the matching snackbar, and only the added case carries
     * dismissListener, so promotions can follow only after adding.
     */
    override fun onReportProblem(isFavorite: Boolean) {
        val message: String
        if (isFavorite) {
            yi13nSend("report_problem_action") {
                screen(this@RouteActivityV2.screen)
                extras { put(LinkParam.SLK.value(), "favorite_add") }
            }
            message = getString(R.string.favorite_added)
        } else {
            yi13nSend("report_problem_action") {
                screen(this@RouteActivityV2.screen)
                extras { put(LinkParam.SLK.value(), "favorite_remove") }
            }
            message = getString(R.string.favorite_removed)
        }

        if (isFavorite) {
            showMessage(message, true, dismissListener)
        } else {
            showMessage(message, true)
        }
    }

    /**
     * Passes two callbacks to AccountSession.run: the first submits the rating, the second
     * refreshes the estimations. Which of them runs is decided inside AccountSession.
     */
    override fun onStopClicked(questionId: Int, rating: Int, pathId: Int, stopId: Int) {
        AccountSession.get(this).run(this, { _: String ->
            submitRouteRating(questionId, rating, pathId, stopId)
        }, { _: String ->
            routeEstimationVM.refresh()
        })
    }

    override fun onStopSelectedByIndex(routeKey: Int, stop: BusStopInfo) {
        onStopSelected(routeKey, stop)
    }

    /**
     * The dialog answers under "dialog_action_add_tracker", which setUpFragmentResults routes to
     * onTrackerSave or onTrackerCancel.
     */
    override fun showRouteNameDialog(routeName: String, stopNames: List<String>) {
        DialogHelper.show(
            this,
            BusTraceDialog.newInstance(routeName, stopNames, "dialog_action_add_tracker"),
            "fragment_dialog_bus_trace"
        )
        sendTrackingEvent(
            "bus_route_trackbus",
            null,
            null
        )
    }

    /**
     * super runs first, so the activity is already finishing when the leave promotion, if one is
     * pending, opens PromoteActivity on top.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val promotion = PromotionManager.getInstance().getLeavePromotion()
        if (promotion != null) {
            PromoteActivity.start(
                this,
                promotion.getTitle(),
                promotion.getDescription(),
                promotion.getButtonText(),
                getString(android.R.string.cancel),
                promotion.getLinkUrl()
            )
        }
    }

    /**
     * The order matters here. Views are looked up only after setContentView. The adapter needs
     * stop, so stop is resolved before the adapter is built. Every observer is registered before
     * routeEstimationVM.start().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stopped in the doOnPreDraw callback once the pager first draws with data.
        PerformanceTracker.start(PerformanceTracker.Trace.ROUTE_PAGER_DISPLAY)
        setContentView(R.layout.activity_route_v2)
        setToolbarTitle(R.string.route_page_title)
        setupToolbar()
        val themeColors = ThemeColors(this)
        tabLayout = findViewById<BusTabLayout>(R.id.tab_layout)
        var routeKey = intent.getIntExtra("routeKey", -1)
        // -1 means no route key was passed, as with createIntent(context, stop). In that case the
        // stop extra is required and supplies the route key; without it the !! throws.
        if (routeKey == -1) {
            val stopExtra = intent.getParcelableExtra<BusStopInfo>("stop")
            this.stop = stopExtra
            routeKey = stopExtra!!.getRouteKey()
        }
        viewpager = findViewById<ViewPager>(R.id.view_pager)
        counterTextView = findViewById<CounterTextView>(R.id.counter_text_view)
        emptyView = findViewById<BusEmptyView>(R.id.empty_view)
        loader = findViewById<BusMangoLoader>(R.id.loader)
        viewpager.adapter = StopsViewPagerAdapter(this, stop)
        tabLayout.setupWithViewPager(viewpager)
        counterTextView.setBackgroundColor(themeColors.getColor())
        // The counter view and, a few lines down, the view model both follow this activity's
        // lifecycle.
        lifecycle.addObserver(counterTextView)
        loader.visibility = View.VISIBLE
        routeEstimationVM = ViewModelProvider(
            this,
            RouteEstimationViewModel.Factory(
                routeKey,
                themeColors.stops.getKey(),
                directionDetector,
                AppConfig.repository()
            )
        ).get(RouteEstimationViewModel::class.java)
        lifecycle.addObserver(routeEstimationVM)

        // Any result without stops counts as a failure. Only an HttpException with code 404 shows
        // the not-found view; every other case, including a successful route with zero directions,
        // shows the load-failed view.
        routeEstimationVM.routeInfoLiveData.observe(this) { route ->
            routeInfo = route!!.getOrNull()

            supportActionBar?.title = routeInfo?.getName()

            val stops = route.getOrNull()?.getStops()
            if (stops == null || stops.isEmpty()) {
                val error = route.exceptionOrNull() as? HttpException
                if (error != null && error.code() == 404) {
                    emptyView
                        .builder().icon(R.drawable.img_route_not_found)
                        .title(getString(R.string.route_not_found_title))
                        .subtitle(getString(R.string.route_not_found_message))
                        .button().show()
                    setToolbarTitle(R.string.route_not_found_title)
                    loader.visibility = View.GONE
                } else {
                    emptyView
                        .builder().icon(R.drawable.img_route_load_failed)
                        .title(getString(R.string.route_load_failed_title))
                        .subtitle(getString(R.string.route_load_failed_message))
                        .button().show()
                    setToolbarTitle(R.string.route_load_failed_page_title)
                    loader.visibility = View.GONE
                }
                // The countdown is stopped and hidden so it does not keep ticking over an error
                // screen.
                counterTextView.stopTicking()
                counterTextView.visibility = View.GONE
            }
        }

        // Each emission rebuilds the page titles by index from routeInfo. This relies on routeInfo
        // having at least as many directions as there are streams; when routeInfo is null, each
        // title becomes "".
        routeEstimationVM.stopsLiveData.observe(this) { stopLiveData ->
            tabLayout.visibility = View.VISIBLE
            loader.visibility = View.GONE
            val titles: MutableList<String> = ArrayList()
            var targetIndex = -1
            stopLiveData!!.forEachIndexed { index, _ ->
                val direction = routeInfo?.getStops()?.get(index)
                titles.add(direction?.getName() ?: "")

                // The last direction whose path id matches the stop becomes the tab to open; -1
                // means no match, and the pager keeps its current tab.
                if (stop != null) {
                    if (direction != null && direction.getPathId() == stop!!.getPathId()) {
                        targetIndex = index
                    }
                }
            }
            (viewpager.adapter as StopsViewPagerAdapter).update(
                routeInfo?.getStops(),
                titles
            )
            viewpager.adapter?.notifyDataSetChanged()

            if (targetIndex != -1) {
                viewpager.currentItem = targetIndex
            }

            // Switching pages invalidates the menu, so onPrepareOptionsMenu runs again for the new
            // page.
            viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    invalidateOptionsMenu()
                }
            })

            viewpager.doOnPreDraw {
                PerformanceTracker.stop(PerformanceTracker.Trace.ROUTE_PAGER_DISPLAY)
            }

            // Asks for location once the pages exist, so onLocationReceived has fragments to
            // update.
            checkLocationPermission()
        }

        // Each refresh tick resets the counter's start time to now, which restarts its elapsed
        // count.
        routeEstimationVM.counterLiveData.observe(this) { _ ->
            counterTextView.setStartTimeMillis(System.currentTimeMillis())
        }

        // Direction detector states are shown either as toasts or as the image dialog; see
        // showLocationError.
        routeEstimationVM.messageLiveData.observe(this) { state -> showLocationError(state!!) }

        // The menu can be null here; updateFavoriteMenu then does nothing, and
        // onPrepareOptionsMenu applies the state later.
        routeEstimationVM.favoriteLiveData.observe(this) { isFavorite -> updateFavoriteMenu(isFavorite!!, menu) }

        routeEstimationVM.errorLiveData.observe(this) { error -> DialogHelper.showError(this, error) }

        routeEstimationVM.start()
        loadDefault()
        setUpFragmentResults()
    }

    /**
     * With the flag off, the short menu is used. With it on, the full menu is used, the locate
     * item is visible only in non-release builds, and the report tutorial is posted to run later,
     * after the menu item's view has had a chance to be created.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (!Flags.isEnabled()) {
            inflater.inflate(R.menu.menu_route, menu)
        } else {
            inflater.inflate(R.menu.menu_route_full, menu)
            menu.findItem(R.id.menu_route_locate)
                .setVisible(AppConfig.buildType != BuildType.Release)
            Handler().post {
                Tutorials.show(
                    this,
                    anchorView = findViewById<View>(R.id.menu_route_report),
                    type = Tutorials.Type.ROUTE_REPORT
                )
            }
        }
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Tracks the open only for the action bar's own menu.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            yi13nSend("report_problem_action") {
                screen(this@RouteActivityV2.screen)
                extras { put(LinkParam.SLK.value(), "menu_open") }
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Every action needs a loaded route. Before routeInfo is set, a tap falls through to super and
     * does nothing else.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        val route = this.routeInfo
        if (route != null) {
            if (itemId == R.id.menu_route_map) {
                openRouteMap(route.getRouteKey())
            } else if (itemId == R.id.menu_route_info) {
                openRouteInfoFromDialog(route.getRouteKey())
            } else if (itemId == R.id.menu_route_locate) {
                // Moves the view model to the last known position on the current tab's path.
                // Without a known position nothing happens.
                if (LocationPermissions.isGranted(this)) {
                    val location: Location? = LocationPermissions.lastKnown()
                    if (location != null) {
                        routeEstimationVM.moveTo(
                            LatLng(location.latitude, location.longitude),
                            route.getRouteKey(),
                            route.getStops()[viewpager.currentItem].getPathId()
                        )
                    }
                } else {
                    showToast("No Location Permission")
                }
            } else if (itemId == R.id.menu_route_favorite) {
                // The selected stop comes from the current page. It is null when that page has not
                // been built through getItem.
                val page = (viewpager.adapter as StopsViewPagerAdapter?)?.getFragmentAt(viewpager.currentItem) as? RouteFragment
                submitRouteRatingFromMenu(route.getRouteKey(), page?.getSelectedStop())
            } else if (itemId == R.id.menu_route_time_issue) {
                yi13nSend("report_problem_action") {
                    screen(this@RouteActivityV2.screen)
                    extras { put(LinkParam.SLK.value(), "time_issue") }
                }
                val dialog = ConfirmDialog.Builder("dialog_action_goto_info")
                    .title(getString(R.string.time_issue_title))
                    .message(getString(R.string.time_issue_message))
                    .positive(getString(R.string.time_issue_go_info))
                    .negative(getString(R.string.report_issue))
                    .build()
                DialogHelper.show(dialog, supportFragmentManager, "timeIssue")
            } else if (itemId == R.id.menu_route_report) {
                // Uses the current tab's direction, falling back to the first one. A route with no
                // directions opens no dialog.
                val direction = route.getStops().getOrNull(viewpager.currentItem)
                val pathId = if (direction != null) {
                    direction.getPathId()
                } else {
                    route.getStops().getOrNull(0)?.getPathId()
                }

                if (pathId != null) {
                    displayRouteReportDialog(route.getRouteKey(), pathId)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The detector is started again on resume through checkLocationPermission when permission is
     * still granted.
     */
    override fun onPause() {
        directionDetector.stop()
        super.onPause()
    }

    /**
     * Reapplies the favorite title each time the menu is prepared, covering states that arrived
     * before the menu existed.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val liveData = routeEstimationVM.favoriteLiveData
        if (liveData != null) {
            val isFavorite = liveData.value
            if (isFavorite != null) {
                updateFavoriteMenu(isFavorite, menu)
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        checkLocationPermission()
        yi13nSendScreenView(trackingScreen) {
            screen(this@RouteActivityV2.screen)
        }

        refreshOnResume()

        val intent = intent
        if (intent != null) {
            // -1 means no alarm to cancel. The extra is removed after the cancel service starts,
            // so a later resume does not cancel it again.
            val alarmId = intent.getIntExtra("alarmIdToCancel", -1)
            if (alarmId != -1) {
                startService(AlarmService.createCancelIntent(this, alarmId))
                intent.removeExtra("alarmIdToCancel")
            }
        }
    }

    private fun openRouteMap(routeKey: Int) {
        sendTrackingEvent(
            "bus_route_map",
            null,
            null
        )
        RouteMapActivity.launch(this, routeKey)
    }

    /**
     * Tracks the tap, then opens the route's info URL in BrowserActivity.
     */
    private fun openRouteInfoFromDialog(routeKey: Int) {
        sendTrackingEvent(
            "bus_route_info",
            null,
            null
        )
        val url = RouteUrls.routeInfoUrl(routeKey)
        BrowserActivity.launchWithOptions(this, url = url)
    }

    /**
     * Toggles the favorite in the default group through the view model. On success, the result's
     * value is the new state and is passed to onReportProblem; on failure, the error dialog is
     * shown.
     */
    private fun submitRouteRatingFromMenu(routeKey: Int, stop: BusStopInfo?) {
        routeEstimationVM.favorite(routeKey, getString(R.string.favorite_default_group), stop) { result ->
            if (result.isSuccess) {
                onReportProblem(result.getOrNull() as Boolean)
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                DialogHelper.showError(this@RouteActivityV2, error)
            }
        }
    }

    /**
     * Stores the fix so pages created later get it in instantiateItem, then pushes it to the pages
     * already built.
     */
    private fun onLocationReceived(location: Location?) {
        if (location == null) {
            return
        }
        this.location = location
        val adapter: PagerAdapter? = viewpager.adapter
        val stopsAdapter = adapter as? StopsViewPagerAdapter ?: return
        // Only fragments recorded by getItem get the location here; pages not yet created get it
        // as they are instantiated.
        for (i in 0 until stopsAdapter.count) {
            val fragment = stopsAdapter.getFragmentAt(i) as? RouteFragment
            fragment?.updateLocation(location)
        }
    }

    /**
     * The location request runs in lifecycleScope, so it is cancelled with the activity. The
     * detector starts even when no adapter is set.
     */
    private fun onLocationPermissionGranted() {
        if (viewpager.adapter != null) {
            lifecycleScope.launch {
                val result = LocationPermissions.requestLocation(true, "route", applicationContext)
                onLocationReceived(result.location)
            }
        }
        directionDetector.start()
    }

    /**
     * Sends the screen's event with at most one extra, added only when both key and value are
     * present.
     */
    private fun sendTrackingEvent(monitorName: String, key: String?, value: String?) {
        if (TextUtils.isEmpty(monitorName)) return
        yi13nSend(monitorName) {
            screen(this@RouteActivityV2.screen)
            extras {
                if (key != null && value != null) {
                    put(key, value)
                }
            }
        }
    }

    private fun onTrackerCancel() {
        sendTrackingEvent(
            "bus_route_tracker",
            EventParam.ACTION.value(),
            "cancel"
        )
    }

    /**
     * dismissListener is attached only when a primary or secondary promotion is pending, so
     * dismissing the snackbar can lead to the promotion screen.
     */
    private fun onTrackerSave() {
        if (getPrimaryPromotion() == null && getSecondaryPromotion() == null) {
            showMessage(getString(R.string.tracker_saved), true, null)
        } else {
            showMessage(getString(R.string.tracker_saved), true, dismissListener)
        }
        sendTrackingEvent(
            "bus_route_tracker",
            EventParam.ACTION.value(),
            "save"
        )
    }

    private fun checkLocationPermission() {
        if (LocationPermissions.isGranted(this)) {
            onLocationPermissionGranted()
        }
    }

    /**
     * Four states are shown as toasts; every other state goes to showStopError, which ignores
     * states it has no image for.
     */
    private fun showLocationError(state: DirectionDetector.State) {
        when (state) {
            DirectionDetector.State.ErrorNoSensor -> showToast(R.string.direction_no_sensor)

            DirectionDetector.State.UnknownSide -> showToast(R.string.direction_unknown_side)

            DirectionDetector.State.NoStopAround -> showToast(R.string.direction_no_stop_around)

            DirectionDetector.State.Exception -> showToast(R.string.direction_error)

            else -> showStopError(state)
        }
    }

    // Show Reminder dialog for stops on the same or the opposite direction of the route
    private fun showStopError(state: DirectionDetector.State) {
        // Each two-direction state has an image with a Stay and a Cross variant. Any other state
        // returns without showing anything.
        val imageRes = when (state) {
            DirectionDetector.State.OneStopStay -> R.drawable.img_direction_one_stop_stay
            DirectionDetector.State.OneStopCross -> R.drawable.img_direction_one_stop_cross
            DirectionDetector.State.TwoSameStopsStay -> R.drawable.img_direction_two_same_stay
            DirectionDetector.State.TwoSameStopsCross -> R.drawable.img_direction_two_same_cross
            DirectionDetector.State.TwoDiffStopsStay -> R.drawable.img_direction_two_diff_stay
            DirectionDetector.State.TwoDiffStopsCross -> R.drawable.img_direction_two_diff_cross
            else -> return
        }
        // The stop names drawn onto the image come from the loaded route, so nothing is shown
        // before it loads.
        val info = routeInfo ?: return

        val builder = AlertBuilder(this)
        val imageView = ImageView(this)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        builder.setView(imageView)

        // Create a rounded bitmap
        val originalBitmap = (ContextCompat.getDrawable(this, imageRes) as BitmapDrawable).bitmap
        val roundedBitmap = Bitmap.createBitmap(
            originalBitmap.width,
            originalBitmap.height,
            originalBitmap.config
        )
        val canvas = Canvas(roundedBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
            // The clamped shader paints the original image inside the rounded rectangle. Pixels
            // outside it keep the new bitmap's cleared initial value, which rounds the corners.
            shader = BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val rect = RectF(
            0f,
            0f,
            originalBitmap.width.toFloat(),
            originalBitmap.height.toFloat()
        )
        val cornerRadius = 80f
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        // Create text
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 30f
        }

        // There are two text spots: lower right, at x = width/2 + 10 and y = 7/8 of height, and
        // upper left, at x = width/8 + 10 and y = height/3. For an 800 by 600 image these are
        // (410, 525) and (110, 200).
        when (state) {
            DirectionDetector.State.OneStopStay -> {
                canvas.drawText(
                    info.getStops()[viewpager.currentItem].getName(),
                    originalBitmap.width.toFloat() / 2 + 10,
                    originalBitmap.height.toFloat() * 7 / 8,
                    textPaint
                )
            }

            DirectionDetector.State.OneStopCross -> {
                canvas.drawText(
                    info.getStops()[viewpager.currentItem].getName(),
                    originalBitmap.width.toFloat() / 8 + 10,
                    originalBitmap.height.toFloat() / 3,
                    textPaint
                )
            }

            // 1 - currentItem picks the other tab, so these cases need a route with at least two
            // directions and the current tab at index 0 or 1. Stay puts the current direction
            // lower right and the other upper left.
            DirectionDetector.State.TwoSameStopsStay, DirectionDetector.State.TwoDiffStopsStay -> {
                canvas.drawText(
                    info.getStops()[viewpager.currentItem].getName(),
                    originalBitmap.width.toFloat() / 2 + 10,
                    originalBitmap.height.toFloat() * 7 / 8,
                    textPaint
                )
                canvas.drawText(
                    info.getStops()[1 - viewpager.currentItem].getName(),
                    originalBitmap.width.toFloat() / 8 + 10,
                    originalBitmap.height.toFloat() / 3,
                    textPaint
                )
            }

            // Cross swaps the two spots: the other direction goes lower right and the current one
            // upper left.
            DirectionDetector.State.TwoSameStopsCross, DirectionDetector.State.TwoDiffStopsCross -> {
                canvas.drawText(
                    info.getStops()[1 - viewpager.currentItem].getName(),
                    originalBitmap.width.toFloat() / 2 + 10,
                    originalBitmap.height.toFloat() * 7 / 8,
                    textPaint
                )
                canvas.drawText(
                    info.getStops()[viewpager.currentItem].getName(),
                    originalBitmap.width.toFloat() / 8 + 10,
                    originalBitmap.height.toFloat() / 3,
                    textPaint
                )
            }

            else -> return
        }
        // The text is drawn onto the bitmap before it is set on the view, and the dialog is shown
        // only after that.
        imageView.setImageBitmap(roundedBitmap)

        builder.show()
    }

    /**
     * Every snackbar on this screen sits above the counter view and the bottom offset. The dismiss
     * listener defaults to none.
     */
    private fun showMessage(message: String, showDuration: Boolean, dismiss: DismissListener? = null) {
        showSnackbar(
            message,
            showDuration,
            bottomOffset = DensityUtil.dp(R.dimen.snackbar_bottom_offset, this),
            anchorView = findViewById<View>(R.id.counter_text_view),
            dismissListener = dismiss
        )
    }

    /** The analytics event of the screen, for the route helpers. */
    fun getScreen(): TrackingEvent = screen

    /** A page of the route was selected: the menu depends on the page. */
    fun onRoutePageSelected() = invalidateOptionsMenu()

    /** Sends event [name] of the screen with one extra. */
    fun trackEvent(name: String, key: String, value: String) = yi13nSend(name) {
        screen(screen)
        extras { put(key, value) }
    }

    /**
     * The title names the action the item will take: a route that is already a favorite offers
     * removal.
     */
    private fun updateFavoriteMenu(result: Boolean, menu: Menu?) {
        if (menu == null) return
        val item: MenuItem? = menu.findItem(R.id.menu_route_favorite)
        if (item != null) {
            item.setTitle(
                getString(if (result) R.string.menu_favorite_remove else R.string.menu_favorite_add)
            )
        }
    }

    /**
     * Submits only when both the route key and the name are loaded; otherwise the tap is dropped
     * without feedback.
     */
    private fun submitRouteRating(questionId: Int, rating: Int, pathId: Int, stopId: Int) {
        val routeKey = this.routeInfo?.getRouteKey()
        val name = this.routeInfo?.getName()

        if (routeKey != null && name != null) {
            val routeReportRating = RouteReportRating(questionId, rating, routeKey, pathId, stopId)
            reportViewModel.submitRating(routeReportRating) { result ->
                showReportResult(result)
            }
        }
    }

    /**
     * The first successful report shows the thank-you dialog once and records that in
     * ReminderPreferences; later successes get a snackbar. Each failure result gets a snackbar
     * with showDuration false.
     */
    private fun showReportResult(result: RouteReportViewModel.Result) {
        when (result) {
            RouteReportViewModel.Result.SUCCESS -> if (!ReminderPreferences.isShown()) {
                ImageDialog.Builder(R.drawable.img_report_thanks)
                    .title(resources.getString(R.string.report_issue))
                    .message("")
                    .positive(resources.getString(R.string.report_thanks_confirm))
                    .negative(resources.getString(R.string.report_thanks_dismiss))
                    .dismissable(true)
                    .color(resources.getColor(R.color.report_dialog_color))
                    .build()
                    .show(
                        supportFragmentManager.beginTransaction(),
                        "fragment_dialog_issue_reported"
                    )
                ReminderPreferences.setShown(true)
            } else {
                showMessage(
                    resources.getString(R.string.report_sent),
                    true
                )
            }

            RouteReportViewModel.Result.OVER_5_TIME -> showMessage(
                resources.getString(R.string.report_over_limit),
                false
            )

            RouteReportViewModel.Result.NOT_THE_TIME -> showMessage(
                resources.getString(R.string.report_not_in_time),
                false
            )

            RouteReportViewModel.Result.OTHER_ERROR -> showMessage(
                resources.getString(R.string.report_failed),
                false
            )
        }
    }

    /**
     * launchWhenStarted suspends the work while the activity is below STARTED. The first part of
     * the report supplies the questions, with an empty list when the fetch fails, and the favorite
     * flag defaults to false.
     */
    private fun displayRouteReportDialog(routeKey: Int, pathId: Int) {
        lifecycleScope.launchWhenStarted {
            val report = reportViewModel.fetchRouteReport(routeKey, pathId).getOrNull()
            val name = this@RouteActivityV2.routeInfo?.getName()
            if (name != null) {
                val adapter = viewpager.adapter as StopsViewPagerAdapter?
                val fragment = adapter?.getFragmentAt(viewpager.currentItem) as? RouteFragment
                val dialog = RouteReportDialog.newInstance(
                    routeKey,
                    name,
                    report?.first?.questions ?: emptyList(),
                    report?.second,
                    fragment?.getSelectedStop(),
                    "dialog_action_route_favorite",
                    routeEstimationVM.favoriteLiveData?.value ?: false
                )
                DialogHelper.show(
                    this@RouteActivityV2,
                    dialog,
                    "fragment_dialog_route_report"
                )
            }
        }
    }

    /**
     * Shows promotions only while the activity is not finishing and is at least STARTED, so they
     * never appear over a closing or background screen.
     */
    internal fun dismissEstimation() {
        if (!isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            promoPresenter.show(
                this,
                PromoPage.Estimation,
                primaryPromotions,
                secondaryPromotions
            )
        }
    }

    companion object {
        private val TAG: String = RouteActivityV2::class.java.name

        /**
         * Builds the route-key form. onCreate reads only routeKey from it, not routeName.
         */
        fun createIntent(context: Context, routeKey: Int, routeName: String): Intent {
            return Intent(context, RouteActivityV2::class.java)
                .putExtra("routeKey", routeKey)
                .putExtra("routeName", routeName)
        }

        /**
         * This form carries no routeKey, so onCreate falls back to the stop extra. alarmIdToCancel
         * is read and cleared in onResume.
         */
        fun createIntent(
            context: Context,
            stop: BusStopInfo,
            alarmIdToCancel: Int? = null
        ): Intent {
            return Intent(context, RouteActivityV2::class.java)
                .putExtra("stop", stop)
                .putExtra("alarmIdToCancel", alarmIdToCancel)
        }

        fun start(context: Context, routeKey: Int, routeName: String) {
            ActivityLauncher.start(context, createIntent(context, routeKey, routeName))
        }

        /**
         * Opens the route [routeKey] from a trip plan; the plan rides its path [pathId], which the
         * screen shows as one of its tabs (the screen picks a tab only from a stop).
         */
        fun start(context: Context, routeKey: Int, @Suppress("UNUSED_PARAMETER") pathId: Int) {
            // The route name extra is empty; the toolbar title is set from the loaded route
            // instead.
            ActivityLauncher.start(context, createIntent(context, routeKey, ""))
        }

        /**
         * Forwards the route's key and name to the route-key form.
         */
        fun start(context: Context, routeInfo: BusRoute) {
            start(context, routeInfo.getRouteKey(), routeInfo.getName())
        }

        /**
         * Opens the screen for a stop; the matching direction's tab is chosen once the stops
         * arrive.
         */
        fun start(context: Context, stop: BusStopInfo) {
            ActivityLauncher.start(context, createIntent(context, stop))
        }
    }
}
