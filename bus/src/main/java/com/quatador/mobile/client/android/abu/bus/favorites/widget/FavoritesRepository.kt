package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toGroupList
import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem
import database.BusDatabaseHelper
import estimation.Estimate
import model.BusStopInfo
import settings.ThemeColors
import widgetdata.FavoritesResult
import java.util.concurrent.Executors

/**
 * The favourites widget's data: the favourite stop groups of the bus database with their stops'
 * estimates from the API server, loaded off the main thread; each load hands its result to the
 * widgets.
 */
object FavoritesRepository {
    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var result: FavoritesResult = FavoritesResult.Initial

    /** The last result: [FavoritesResult.Initial] until the first refresh. */
    fun current(): FavoritesResult = result

    /** Loads the groups and estimates again and shows the widgets the result. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        publish(FavoritesResult.InitResult, app)
        executor.execute { publish(load(app), app) }
    }

    private fun publish(result: FavoritesResult, context: Context) {
        this.result = result
        FavoriteWidgetProvider.updateFavorites(result, context)
    }

    private fun load(context: Context): FavoritesResult {
        if (ThemeColors(context).currentRegion() != ThemeColors.Region.Taiwan) return FavoritesResult.RegionNotSupport
        return try {
            val groups = BusDatabaseHelper.openDatabase(context).use {
                BusDatabaseHelper.getStopGroups(it, context.getString(R.string.default_group_name))
            }.toGroupList(context)
            val items = groups.mapIndexed { index, group -> FavoriteItem(group.name(), index, group.favorites.size, group.favorites) }
            val stops = groups.flatMap { it.favorites }.map { BusStopInfo(it.routeKey, it.stopId, it.stopName, 0.0, 0.0, null, it.pathId) }
            val estimates = if (stops.isEmpty()) emptyList() else Estimate.fetchStops(stops)
            FavoritesResult.Result(items, estimates.associateBy { Triple(it.routeKey, it.pathId, it.stopId) })
        } catch (e: Exception) {
            FavoritesResult.Error(e)
        }
    }
}
