/*
 * Shows the routes of one favorite route group as a list and saves the order the list ends up in.
 * The group's id travels in the launch extras, is read back by the view model factory, and the
 * view model's `routeGroup` LiveData drives the list. Each group that arrives with an id replaces
 * the adapter with `RouteItem`s that remember their original positions. Tapping Save collects
 * those positions in list order and passes them, with the group id, to `saveOrder`, whose result
 * is shown in a dialog.
 */
package com.quatador.mobile.client.android.abu.bus.search.favorite.sort

import delegate.ActivityProvider
import delegate.ViewLazyProperty
import model.BusRoute
import sorting.SortItem
import ads.ViewModelConfig
import theme.ThemeColors
import util.DialogHelper
import viewmodel.FavoriteRouteSortViewModel
import viewmodel.RouteSortViewModelFactory
import viewmodel.readRouteId
import viewmodel.writeRouteId
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import theme.ResourceFonts
import res.LayoutIds
import res.ResourceDrawables
import res.ResourceIds
import res.ResourceMenus
import res.ResourceStrings
import base.BaseActivity

class FavoriteRouteSortActivity : BaseActivity() {
    companion object {
        /**
         * Callers attach this bundle as the launch extras; the factory reads the id back with
         * `readRouteId` and falls back to -1 when it is absent.
         */
        fun createArguments(selectedRouteId: Int): Bundle {
            val arguments = Bundle()
            arguments.writeRouteId(selectedRouteId)
            return arguments
        }
    }

    /**
     * `ViewModelLazy` scopes the view model to this activity's store, so it is created on first
     * access in `onCreate` and kept across configuration changes.
     */
    private val viewModel: FavoriteRouteSortViewModel by ViewModelLazy(
        viewModelClass = FavoriteRouteSortViewModel::class,
        storeProducer = { viewModelStore },
        factoryProducer = { RouteSortViewModelFactory(intent?.extras?.readRouteId() ?: -1) },
        extrasProducer = { defaultViewModelCreationExtras }
    )
    private val recyclerView: RecyclerView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById<RecyclerView>(ResourceIds.recyclerView)
    }
    private val toolBar: Toolbar by ViewLazyProperty(ActivityProvider(this)) {
        findViewById<Toolbar>(ResourceIds.toolbar)
    }

    override fun createConfig(): ViewModelConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityFavoriteRouteSort)

        // The toolbar must be installed before `supportActionBar` is used, or the `apply` block
        // below would not run.
        setSupportActionBar(toolBar)
        supportActionBar?.apply {
            displayOptions = ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE
            setHomeAsUpIndicator(ResourceDrawables.upIndicator)
            title = getString(ResourceStrings.favoriteRouteSortTitle)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The observer is bound to this activity's lifecycle, and every emission builds a fresh
        // adapter from the group's stored route order.
        viewModel.routeGroup.observe(this) {
            onRouteGroupChanged(it)
        }
    }

    private fun onRouteGroupChanged(routeGroup: RouteGroup?) {
        if (routeGroup == null) return
        // Groups without an id are skipped, because saving needs that id.
        routeGroup.id ?: return
        // `mapIndexed` gives each item its position in `routes`, e.g. routes A, B, C get indexes
        // 0, 1, 2.
        recyclerView.adapter = RouteSortAdapter(
            items = routeGroup.routes.mapIndexed(::RouteItem),
            accentColor = ThemeColors(this).accentColor(),
            titleTypeface = ResourcesCompat.getFont(this, ResourceFonts.primaryFont)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(ResourceMenus.favoriteRouteSort, menu)

        // Returns the superclass result rather than forcing the menu to show.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // On Save, the indexes are read in the order the list currently holds them. If it shows C,
        // A, B, `saveOrder` receives [2, 0, 1]. Nothing is sent when the adapter or the group id
        // is missing.
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // Saves the routes of the group in the order shown by the list
            ResourceIds.menuSave -> (recyclerView.adapter as? RouteSortAdapter)?.items
                ?.map(SortItem::index)?.toIntArray()?.let { sortedIndex ->
                    viewModel.routeGroup.value?.id?.toInt()?.let { favoriteRouteId ->
                        viewModel.saveOrder(sortedIndex, favoriteRouteId) { sortResult ->
                            DialogHelper.show(this, sortResult)
                        }
                    }
                }
            else -> return super.onOptionsItemSelected(item)
        }
        // Up and Save count as handled, and any other item goes to the superclass above.
        return true
    }

    /**
     * `index` is the route's position in the unsorted group, and missing names or descriptions
     * become empty strings.
     */
    class RouteItem(override val index: Int, route: BusRoute) : SortItem {
        override val title = route.displayName ?: ""
        override val subtitle = route.description ?: ""
    }
}
