/*
 * Drives a home-screen favorites widget. onUpdate and option changes rebuild each widget's views:
 * the list is wired to FavoriteWidgetService, and the list rows, the config button and the refresh
 * button are wired to broadcasts back to this provider. After that, the repository's current
 * result is pushed through updateFavorites, which partially updates every placed instance to show
 * the matching state. onReceive turns the action strings of those broadcasts into tracking events,
 * repository refreshes and navigation. It then passes the intent to the base class so the standard
 * widget callbacks still run.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import util.yi13nSend
import navigation.FavoritesNavigator
import res.ResourceIds
import tracking.TrackingEvent
import widgetdata.FavoritesResult
import widgetui.WidgetHelper

/**
 * Implementation of App Widget functionality.
 */
class FavoriteWidgetProvider : AppWidgetProvider() {

    /**
     * Tracking source shared by each of the track helpers below.
     */
    private val source = TrackingEvent.Widget

    companion object WidgetUpdater {
        /**
         * Asks the manager for every placed instance of this provider, so one call updates all
         * widgets rather than a single id.
         */
        private fun Context.getWidgetIds(): IntArray? {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            return appWidgetManager.getAppWidgetIds(ComponentName(this, FavoriteWidgetProvider::class.java))
        }

        /**
         * Each branch fills a freshly created RemoteViews for its state and applies it with
         * partiallyUpdateAppWidget, which merges into the layout set by updateWidget instead of
         * replacing it. Error, Result, NotLogin and RegionNotSupport also tell the list to reload
         * its rows, while Initial and InitResult leave the list data as it is.
         */
        fun updateFavorites(result: FavoritesResult, context: Context) {
            val ids = context.getWidgetIds() ?: return
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val views = WidgetHelper.createRemoteViews(context)

            when (result) {
                is FavoritesResult.Initial -> {
                    WidgetHelper.log(context, "updateFavorites result Init")
                    WidgetHelper.showInit(views, context)
                    appWidgetManager.partiallyUpdateAppWidget(ids, views)
                }

                is FavoritesResult.Error -> {
                    WidgetHelper.log(context, "updateFavorites result Error")
                    WidgetHelper.log(context, "updateFavorites result ${result.throwable.message}")
                    WidgetHelper.showError(views, context)
                    appWidgetManager.partiallyUpdateAppWidget(ids, views)
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, ResourceIds.favoritesList)
                }

                is FavoritesResult.InitResult -> {
                    WidgetHelper.log(context, "updateFavorites result Init")
                    WidgetHelper.showInitResult(views, context)
                    appWidgetManager.partiallyUpdateAppWidget(ids, views)
                }

                is FavoritesResult.Result -> {
                    WidgetHelper.log(context, "updateFavorites result Result")
                    WidgetHelper.showResult(views, result, context)
                    appWidgetManager.partiallyUpdateAppWidget(ids, views)
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, ResourceIds.favoritesList)
                }

                is FavoritesResult.NotLogin -> {
                    WidgetHelper.log(context, "updateFavorites result NotLogin")
                    WidgetHelper.showNotLogin(views, context)
                    appWidgetManager.partiallyUpdateAppWidget(ids, views)
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, ResourceIds.favoritesList)
                }

                is FavoritesResult.RegionNotSupport -> {
                    WidgetHelper.log(context, "updateFavorites result RegionNotSupport")
                    WidgetHelper.showRegionNotSupport(views, context)
                    appWidgetManager.partiallyUpdateAppWidget(ids, views)
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, ResourceIds.favoritesList)
                }
            }
        }
    }

    /**
     * Rebuilds each requested id in turn. Each of those calls also pushes the current favorites
     * result to all instances, not only that id.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, context, appWidgetManager)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetHelper.log(context, "onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onEnabled(context)
        WidgetHelper.log(context, "onDisabled")
    }

    /**
     * Without a context nothing is rebuilt; a null manager is replaced inside updateWidget.
     */
    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        if (context != null) {
            updateWidget(appWidgetId, context, appWidgetManager)
        }
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        WidgetHelper.log(context, "onRestored")
    }

    /**
     * Applies the full update first and the state update from updateFavorites second. The order
     * matters because updateAppWidget replaces the whole layout, which would wipe any state set by
     * a partial update made before it.
     */
    private fun updateWidget(appWidgetId: Int, context: Context, apm: AppWidgetManager?) {
        WidgetHelper.log(context, "updateWidget")
        val appWidgetManager = apm ?: AppWidgetManager.getInstance(context)

        // Construct the RemoteViews object
        val views = WidgetHelper.createRemoteViews(context)
        val intent = Intent(context, FavoriteWidgetService::class.java)

        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        // Set up the collection
        views.setRemoteAdapter(ResourceIds.favoritesList, intent)
        views.setEmptyView(ResourceIds.favoritesList, ResourceIds.emptyView)

        // Template for list row clicks, into which each row's fill-in intent is merged. The
        // template itself sets no "bundle.extra", so onReceive finds that bundle only if a row's
        // fill-in intent adds it.
        val clickIntent = Intent(context, FavoriteWidgetProvider::class.java).apply {
            action = "action.click"
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        // The click intent reuses the data URI of the service intent
        clickIntent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

        // FLAG_MUTABLE lets the system merge each row's fill-in intent into this template, whereas
        // the config and refresh intents below are immutable.
        val clickPendingIntent = PendingIntent
            .getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        views.setPendingIntentTemplate(ResourceIds.favoritesList, clickPendingIntent)

        val configPendingIntent = PendingIntent
            .getBroadcast(context, 0, WidgetHelper.createConfigIntent(context), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        views.setOnClickPendingIntent(ResourceIds.configButton, configPendingIntent)

        val refreshPendingIntent = PendingIntent
            .getBroadcast(context, 0, WidgetHelper.createRefreshIntent(context), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        views.setOnClickPendingIntent(ResourceIds.refreshButton, refreshPendingIntent)

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // Reads whatever result the repository holds now rather than starting a load; loads are
        // started by the refresh actions in onReceive.
        val result = FavoritesRepository.current()
        WidgetUpdater.updateFavorites(result, context)
    }

    /**
     * Each track helper sends one named event tagged with the widget source, and onReceive picks
     * which one to send for each action.
     */
    private fun trackGearClick() {
        yi13nSend("widget_gear") {
            setSource(source)
        }
    }

    private fun trackSettingsClick() {
        yi13nSend("widget_setting_my_stops") {
            setSource(source)
        }
    }

    private fun trackLookClick() {
        yi13nSend("widget_look") {
            setSource(source)
        }
    }

    private fun trackReloadClick() {
        yi13nSend("widget_reload") {
            setSource(source)
        }
    }

    private fun trackMyStopsClick() {
        yi13nSend("widget_my_stops") {
            setSource(source)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            WidgetHelper.log(context, "onReceive ${intent?.action}")
        }

        if (context != null && intent != null) {
            val action = intent.action
            // Row click data, read for every action but used only by "action.click".
            val bundle = intent.getBundleExtra("bundle.extra")
            if (action != null) {
                when (action) {
                    "action.refresh" -> {
                        FavoritesRepository.refresh(context)
                    }

                    "action.require.login" -> {
                        trackLookClick()
                        FavoritesNavigator.requireLogin(context)
                    }

                    "action.click" -> {
                        // A row click without the bundle is dropped with no tracking and no
                        // navigation.
                        if (bundle != null) {
                            // Missing keys default to page 0 and a non-empty state, so such a
                            // click is tracked as a my-stops tap and opens the first page.
                            val index = bundle.getInt("extra.page_index", 0)

                            val isEmptyState = bundle.getBoolean("extra.group.empty", false)
                            if (isEmptyState) {
                                trackSettingsClick()
                            } else {
                                trackMyStopsClick()
                            }

                            FavoritesNavigator.openPage(context, index)
                        }
                    }

                    "action.click.refresh" -> {
                        // Performs the same reload as "action.refresh" but also records the tap,
                        // whereas the plain refresh sends no event.
                        trackReloadClick()
                        FavoritesRepository.refresh(context)
                    }

                    "action.config" -> {
                        trackGearClick()
                        // The gear opens the same navigator as row clicks, always at page 0.
                        FavoritesNavigator.openPage(context, 0)
                    }
                }
            }
        }
        // Runs for every intent, including the custom actions handled above, so the base class can
        // still dispatch the standard widget broadcasts to onUpdate and the other callbacks.
        super.onReceive(context, intent)
    }
}
