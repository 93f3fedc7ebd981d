/*
 * Shows the user's favorite stop groups as ViewPager tabs, one EstimationPageView per group, fed
 * by FavoritesViewModel. Each groups emission from the view model rebuilds every page, detaches
 * the previous estimation sources and picks which tab to select. On the first emission the tab
 * comes from intent extras or the index saved in shared preferences on pause; later emissions keep
 * the user's current tab. The options menu and its actions depend on the current page's group.
 * Edit and manage fragments and rename and remove dialogs report back through fragment result
 * listeners, which refresh FavoritesDialogs or show an error snackbar.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import actions.ActionListeners
import delegate.ActivityProvider
import delegate.ViewLazyProperty
import model.BusStopInfo
import theme.ThemeColors
import navigation.EstimationRequest
import navigation.Navigator
import util.ActivityUtil
import utils.Analytics
import common.BundleErrors
import util.DensityUtil
import util.DialogHelper
import common.FragmentResultHelper
import common.SnackbarHelper
import events.SeverityParser
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.BusTabLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyViews
import tracking.TrackingEvent
import tracking.TrackingKey
import tracking.TrackingScreen
import tracking.TrackingSection
import page.EstimationPageView
import edit.EditFragment
import edit.EditFragments
import edit.ManageFragments
import dialogs.RenameDialogArgs
import dialogs.StopRemoveArgs
import estimation.Estimation
import group.StopGroupItem
import res.Breadcrumbs
import res.ColorIds
import res.LayoutIds
import res.MenuIds
import res.ResourceIds
import res.ResourceStrings
import base.BaseActivity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class FavoritesActivity : BaseActivity(), EstimationCallbacks.Listener {
    /**
     * Each lambda calls findViewById on this activity, so these views can only be found after
     * setContentView runs in onCreate.
     */
    private val content by ViewLazyProperty(ActivityProvider(this)) { findViewById<RelativeLayout>(ResourceIds.content) }
    private val tabLayout by ViewLazyProperty(ActivityProvider(this)) { findViewById<BusTabLayout>(ResourceIds.tab_layout) }
    private val viewpager by ViewLazyProperty(ActivityProvider(this)) { findViewById<ViewPager>(ResourceIds.viewpager) }
    private val loader by ViewLazyProperty(ActivityProvider(this)) { findViewById<BusMangoLoader>(ResourceIds.loader) }
    private val emptyView by ViewLazyProperty(ActivityProvider(this)) { findViewById<BusEmptyView>(ResourceIds.empty_view) }
    private val trackingSource = TrackingEvent.MyStops
    /**
     * The factory gets the color scheme from the current ThemeColors palette; this runs only when
     * the view model is first created for this activity.
     */
    private val viewModel: FavoritesViewModel by viewModels {
        val colorScheme = ThemeColors(this).palette().colorScheme()
        FavoritesViewModel.Factory(colorScheme)
    }
    /**
     * Estimation sources attached on the last groups emission, kept so the next emission can
     * remove this activity's observers from them before new pages are built.
     */
    private val observedSources = mutableListOf<LiveData<List<Estimation>>>()

    /**
     * True until the first groups emission has been handled; it switches tab selection from the
     * intent or saved index to the currently selected tab, and limits FavoritesDialogs.bind to
     * that first emission.
     */
    private var selectionPending = true

    /**
     * One tab: the prebuilt page view, its tab title and its group; view is nullable, but
     * ViewPageAdapter.instantiateItem needs it non-null.
     */
    data class ViewPagerItem(var view: EstimationPageView?, val pageTitle: String, val group: StopGroupItem)

    /**
     * Read from preferences on every access; it falls back to 0 until onPause has stored an index.
     */
    private val pageIndex: Int
        get() = getSharedPreferences("favorites", Context.MODE_PRIVATE).getInt("favorites_page_index", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_favorites)

        ActivityUtil.setupToolbar(this, ResourceStrings.favorites_title)
        ActivityUtil.setupHomeButton(this)

        // The pager and tabs stay hidden behind the loader until the groups observer in
        // initViewModel decides what to show.
        viewpager.visibility = View.GONE
        val adapter = ViewPageAdapter()
        viewpager.adapter = adapter
        tabLayout.visibility = View.GONE
        tabLayout.setupWithViewPager(viewpager)
        loader.visibility = View.VISIBLE
        initViewModel()

        // Estimates are reloaded and the menu rebuilt on every page change, because locked state
        // and the edit item depend on the current page's group.
        viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                refreshScreen()
                invalidateOptionsMenu()
                super.onPageSelected(position)
            }
        })

        registerResultListeners()
    }

    /**
     * An explicit page index extra wins over a group id extra and is returned unchecked. For a
     * group id, it returns the position of the matching page, e.g. id 7 in groups [3, 7, 9] gives
     * 1, or -1 if none matches. It returns null when neither extra is set.
     */
    private fun findGroupPageIndex(viewPagerItems: MutableList<ViewPagerItem>): Int? {
        val pageIndex = intent?.getIntExtra("extra.page_index", -1)
        if (pageIndex != null && pageIndex != -1) {
            return pageIndex
        }
        val groupId = intent?.getIntExtra("extra.group_id", -1)
        if (groupId != null && groupId != -1) {
            var index = -1
            for ((idx, viewPagerItem) in viewPagerItems.withIndex()) {
                if (viewPagerItem.group.id() == groupId) {
                    index = idx
                    break
                }
            }
            return index
        }
        return null
    }

    /**
     * Both the manage and edit fragments are added under this tag, so this finds whichever is
     * showing.
     */
    private fun findEditFragment(): Fragment? {
        return supportFragmentManager.findFragmentByTag("tag_favorite_edit_fragment")
    }

    private fun registerResultListeners() {
        // Any result from the edit fragment makes FavoritesDialogs refresh against the fragment
        // manager.
        supportFragmentManager.setFragmentResultListener("favorite_edit_fragment", this) { _, _ ->
            FavoritesDialogs.update(this, supportFragmentManager)
        }
        // A rename result carrying an error shows a snackbar; otherwise the dialogs are refreshed.
        FragmentResultHelper.setResultListener(supportFragmentManager, "dialog_action_rename", this) { bundle ->
            val error = BundleErrors.getError(bundle, "bundle_rename_group_result")
            if (error != null) {
                showError(error)
            } else {
                FavoritesDialogs.update(this, supportFragmentManager)
            }
        }
        // Remove results are only checked for errors; success triggers nothing here.
        FragmentResultHelper.setResultListener(supportFragmentManager, "dialog_action_remove", this) { bundle ->
            val error = BundleErrors.getError(bundle, "bundle_stop_result")
            if (error != null) {
                showError(error)
            }
        }

        // Starting an edit tints the window on API level S and above, and finishing one opens the
        // remove dialog. actionListener is declared further down, but as a property it is set at
        // construction, before onCreate calls this.
        Navigator.registerStopActions(this, onEditStarted = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Navigator.applyWindowColor(this, DensityUtil.getColor(ColorIds.snackbar_background, this), windowSnackbarInsets)
            }
        }, onEditFinished = { groupId, stop ->
            showRemoveDialog(groupId, stop)
        }, actionListener = actionListener)
    }

    private fun initViewModel() {
        viewModel.load()
        // Every emission rebuilds all pages from scratch, so page views never carry over between
        // emissions.
        viewModel.groups().observe(this) { token ->
            for (observer in observedSources) {
                observer.removeObservers(this)
            }
            observedSources.clear()
            val pageIndexToSet: Int
            val pages: MutableList<ViewPagerItem> = ArrayList()
            for (viewToken in token) {
                val estimationPageView = EstimationPageView(this)
                estimationPageView.setGroupId(viewToken.group().id())
                val estimationLiveData = viewToken.estimations()
                estimationLiveData.observe(this) { estimationPageView.setEstimations(it) }
                observedSources.add(viewToken.estimations())
                pages.add(ViewPagerItem(estimationPageView, viewToken.title(), viewToken.group()))
            }
            // First emission: use the intent's page or group, else the saved index; later
            // emissions keep the tab now selected.
            if (selectionPending) {
                val groupPageIndex = findGroupPageIndex(pages)
                if (groupPageIndex == null) {
                    pageIndexToSet = pageIndex
                } else {
                    pageIndexToSet = groupPageIndex
                }
            } else {
                pageIndexToSet = tabLayout.getSelectedTabPosition()
            }
            if (selectionPending) {
                FavoritesDialogs.bind(supportFragmentManager, pages)
                selectionPending = false
            }
            (viewpager.adapter as ViewPageAdapter).setItems(pages)
            if (pages.isNotEmpty()) {
                emptyView.hide()
            } else {
                emptyView.startAnimFrom(this)
            }
            if (pages.isNotEmpty()) {
                viewpager.visibility = View.VISIBLE
                tabLayout.visibility = View.VISIBLE
            } else {
                viewpager.visibility = View.GONE
                tabLayout.visibility = View.GONE
            }
            // Indexes past the end are clamped to the last page, e.g. a saved index of 5 with 3
            // pages selects 2; with no pages this gives -1, and the safe call skips selection if
            // no tab exists there.
            val toSet: Int = if (pageIndexToSet < pages.size) {
                pageIndexToSet
            } else {
                pages.size - 1
            }
            tabLayout.getTabAt(toSet)?.select()
            // The menu is rebuilt because its locked variant depends on how many groups there are.
            invalidateOptionsMenu()
        }

        // Only the loading and loaded states switch between loader and content; any other status
        // leaves visibility unchanged.
        viewModel.status().observe(this) { status ->
            when (status) {
                PreferenceStatus.NotLoadYet, PreferenceStatus.Loading -> {
                    loader.visibility = View.VISIBLE
                    content.visibility = View.GONE
                }
                PreferenceStatus.Loaded -> {
                    loader.visibility = View.GONE
                    content.visibility = View.VISIBLE
                }
                else -> {
                    // Nothing to do, ignore.
                }
            }
        }

        // The error is shown in the empty view with a retry action; retryable errors are also
        // retried at once without waiting for the user.
        viewModel.errors().observe(this) { error ->
            BusEmptyViews.showError(emptyView, error) {
                SeverityParser.retry(viewModel)
            }
            if (BundleErrors.isRetryable(error)) {
                SeverityParser.retry(viewModel)
            }
            loader.visibility = View.GONE
            viewpager.visibility = View.GONE
        }

        // SeverityParser handles the event and then calls back; the view model always reloads, and
        // unless the event was cancelled a snackbar confirms it.
        viewModel.events().observe(this) { update ->
            SeverityParser.handleEvent(this, update, viewModel) { cancelled ->
                viewModel.load()

                if (!cancelled) {
                    // launchWhenResumed defers the snackbar until the activity is resumed, so it
                    // is not shown while the activity is paused.
                    lifecycleScope.launchWhenResumed {
                        val message = getString(ResourceStrings.favorites_event_message)
                        SnackbarHelper.showMessageBar(this@FavoritesActivity, message)
                    }
                }
            }
        }

        // Registering the view model as a lifecycle observer lets it react to this activity's
        // lifecycle changes on its own.
        lifecycle.addObserver(viewModel)
    }

    /** The shown stops' estimates load again. */
    private fun refreshScreen() = viewModel.refreshEstimates()

    /**
     * Locked means there are no groups yet, or the only group is the default one; e.g. a single
     * default group gives true, while two groups give false. It indexes groupItems by the pager's
     * position, so that list must be in the same order as the pages.
     */
    private fun isCurrentGroupLocked(): Boolean {
        val viewPagerItems = viewModel.groupItems().value?.data

        if (viewPagerItems.isNullOrEmpty()) return true

        val currentViewPagerItem = viewPagerItems[viewpager.currentItem]

        return viewPagerItems.size == 1 && currentViewPagerItem.group.isDefault()
    }

    /**
     * Locked groups get a separate menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (isCurrentGroupLocked()) {
            inflater.inflate(MenuIds.menu_favorites_locked, menu)
        } else {
            inflater.inflate(MenuIds.menu_favorites, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The parameter named intent shadows Activity.intent here; extras are added only when that key
     * is non-empty.
     */
    private fun trackOptionsClick(intent: String, action: String) {
        Analytics.yi13nSend("my_stops_options") {
            setSource(trackingSource)
            if (!TextUtils.isEmpty(intent)) {
                extras {
                    addExtra(intent, action)
                }
            }
        }
    }

    /**
     * While locked, every item except home shows the locked message and falls through to super.
     * Otherwise edit is refused for the default group, and edit, manage and rename are tracked
     * before opening their screens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (isCurrentGroupLocked() && id != android.R.id.home) {
            showMessage(ResourceStrings.favorites_group_locked)
            return super.onOptionsItemSelected(item)
        }

        val groupItems = viewModel.groupItems().value?.data
        if (groupItems.isNullOrEmpty()) return super.onOptionsItemSelected(item)

        val currentItem = groupItems[viewpager.currentItem]
        val data = currentItem.group

        if (id == ResourceIds.menu_edit) {
            if (data.isDefault()) {
                showMessage(ResourceStrings.favorites_group_locked)
            } else {
                trackOptionsClick(TrackingSection.OPTIONS.key(), "edit")
                showEditFragment(data.id())
            }
        } else if (id == ResourceIds.menu_manage) {
            trackOptionsClick(TrackingSection.OPTIONS.key(), "manage")
            showManageFragment()
        } else if (id == ResourceIds.menu_rename) {
            trackOptionsClick(TrackingSection.OPTIONS.key(), "rename")
            showRenameDialog(data)
        } else {
            return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Synchronized on the activity instance, so two callers cannot run this at the same time.
     */
    @Synchronized
    private fun showRenameDialog(data: StopGroupItem) {
        val renameDialogArgs = RenameDialogArgs.newInstance("dialog_action_rename", data.name(), data.id())
        DialogHelper.showDialog(this, renameDialogArgs, "fragment_dialog_group_rename")
    }

    /**
     * The stop screen is opened with a request built from the estimation's detail and the page it
     * came from.
     */
    override fun onEstimationSelected(pageIndex: Int, estimation: Estimation) {
        val stopId = estimation.detail().stop()
        Navigator.openStop(stopId, EstimationRequest(this, estimation.detail()).create(pageIndex), this)
    }

    /**
     * Empty action items are dropped without being tracked.
     */
    fun trackActionItem(actionItem: String) {
        if (TextUtils.isEmpty(actionItem)) {
            return
        }
        Analytics.yi13nSend("my_stops_action") {
            setSource(trackingSource)
            extras {
                putExtra(TrackingKey.SLK, actionItem)
            }
        }
    }

    /**
     * Asking for details leads to the same stop screen as selecting an estimation.
     */
    override fun onEstimationDetailsRequested(pageIndex: Int, estimation: Estimation) {
        onEstimationSelected(pageIndex, estimation)
    }

    /**
     * Estimates are reloaded every time the screen returns to the foreground, not only on page
     * changes.
     */
    override fun onResume() {
        super.onResume()

        Analytics.yi13nSendScreenView(TrackingScreen.MyStops) {
            setSource(trackingSource)
        }

        refreshScreen()
    }

    /**
     * Passed to Navigator.registerStopActions, so actions taken from a stop are tracked under this
     * screen's source.
     */
    private val actionListener = object : ActionListeners.ActionListener {
        override fun onAction(actionItem: String) {
            trackActionItem(actionItem)
        }
    }

    /**
     * The current page is saved so that pageIndex restores it on the next first groups emission.
     */
    override fun onPause() {
        super.onPause()
        savePageIndex(viewpager.currentItem)
    }

    private fun savePageIndex(index: Int) {
        getSharedPreferences("favorites", Context.MODE_PRIVATE)
                .edit()
                .putInt("favorites_page_index", index)
                .apply()
    }

    /**
     * The edit item is disabled for the default group; when groups are null or empty the menu is
     * left unchanged.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val groupItems = viewModel.groupItems().value?.data

        groupItems?.let {
            if (it.isEmpty()) {
                return super.onPrepareOptionsMenu(menu)
            }

            val data = it[viewpager.currentItem].group

            menu?.findItem(ResourceIds.menu_edit)?.apply {
                isEnabled = !data.isDefault()
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    private fun showMessage(@StringRes messageId: Int) {
        val message = getString(messageId)
        SnackbarHelper.showSnackbar(
                this,
                message,
                false,
                backgroundColor = DensityUtil.getColor(ColorIds.snackbar_background, this),
                insets = windowSnackbarInsets
        )
    }

    /**
     * Preference failures get their own message; every other error shows the general one.
     */
    private fun showError(error: Throwable) {
        if (error is PreferenceException) {
            showMessage(ResourceStrings.preference_error)
        } else {
            showMessage(ResourceStrings.general_error)
        }
    }

    /**
     * A null stop means there is nothing to remove, so no dialog opens; otherwise the dialog gets
     * a one-stop list for that group.
     */
    private fun showRemoveDialog(groupId: Int, stop: BusStopInfo?) {
        if (stop == null) return

        val stopRemoveArgs = StopRemoveArgs.newInstance("dialog_action_remove", listOf(stop), groupId)
        DialogHelper.showSafely(stopRemoveArgs, supportFragmentManager, "fragment_dialog_stop_remove")
    }

    /**
     * Serves prebuilt page views instead of inflating them, so the view model's groups emission
     * owns page creation.
     */
    private class ViewPageAdapter : PagerAdapter() {
        private val items: MutableList<ViewPagerItem> = ArrayList()

        /**
         * The list is replaced rather than merged, matching the full rebuild on each groups
         * emission.
         */
        fun setItems(items: List<ViewPagerItem>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }

        override fun getPageTitle(position: Int): CharSequence {
            return items[position].pageTitle
        }

        /**
         * The stored view is added as-is and also serves as the page key checked in
         * isViewFromObject.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = items[position].view
            container.addView(view)
            return view!!
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }
    }

    /**
     * Nothing is added while the fragment under the shared tag is an EditFragment. Otherwise the
     * fragment goes on the back stack, so Back removes it with the slide-out animation.
     */
    private fun showManageFragment() {
        val fragment = findEditFragment()

        if (fragment is EditFragment) {
            return
        }

        supportFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(Breadcrumbs.slide_in, 0, 0, Breadcrumbs.slide_out)
                .add(ResourceIds.fragment_container, ManageFragments.newInstance(), "tag_favorite_edit_fragment")
                .commit()
    }

    /**
     * The caller passes the group id, not a page position, despite the parameter name; the same
     * guard and back stack behavior apply as for the manage fragment.
     */
    private fun showEditFragment(position: Int) {
        val fragment = findEditFragment()

        if (fragment is EditFragment) {
            return
        }

        supportFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(Breadcrumbs.slide_in, 0, 0, Breadcrumbs.slide_out)
                .add(ResourceIds.fragment_container, EditFragments.newInstance(position), "tag_favorite_edit_fragment")
                .commit()
    }

    /**
     * The group and page extras written here are read back by findGroupPageIndex, where a page
     * index takes precedence over a group id.
     */
    companion object IntentFactory {
        fun newIntent(context: Context): Intent {
            return Intent(context, FavoritesActivity::class.java)
        }

        fun newGroupIntent(context: Context, groupId: Int): Intent {
            val intent = Intent(context, FavoritesActivity::class.java)
            intent.putExtra("extra.group_id", groupId)
            return intent
        }

        fun newPageIntent(context: Context, pageIndex: Int) : Intent {
            val intent = Intent(context, FavoritesActivity::class.java)
            intent.putExtra("extra.page_index", pageIndex)
            return intent
        }
    }
}
