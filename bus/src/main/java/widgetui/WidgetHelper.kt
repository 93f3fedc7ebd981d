/*
 * Every show method writes into a RemoteViews made by createRemoteViews and toggles between the
 * stop list and the status line; nothing here applies those views to a widget. The state screens
 * share showState, which hides the list and sets the status text. showNotLogin also makes the
 * status line tappable, and showResult keeps the list visible.
 */
package widgetui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoriteWidgetProvider
import logging.AppLogger
import widgetdata.FavoritesResult

/** The favourites widget's views: its list, or a line that tells its state. */
object WidgetHelper {
    fun log(context: Context, message: String) = AppLogger.log("favorites widget: $message")

    fun createRemoteViews(context: Context): RemoteViews = RemoteViews(context.packageName, R.layout.widget_favorites)

    /**
     * This intent and the refresh intent both target the provider and differ only in their action
     * strings, which the provider has to match.
     */
    fun createConfigIntent(context: Context): Intent = Intent(context, FavoriteWidgetProvider::class.java).setAction("action.config")

    fun createRefreshIntent(context: Context): Intent = Intent(context, FavoriteWidgetProvider::class.java).setAction("action.click.refresh")

    fun showInit(views: RemoteViews, context: Context) = showState(views, context, R.string.widget_initial)

    fun showInitResult(views: RemoteViews, context: Context) = showState(views, context, R.string.widget_loading)

    fun showError(views: RemoteViews, context: Context) = showState(views, context, R.string.widget_error)

    fun showRegionNotSupport(views: RemoteViews, context: Context) = showState(views, context, R.string.widget_region_not_supported)

    /** The state line asks to sign in; a tap on it opens the sign-in. */
    fun showNotLogin(views: RemoteViews, context: Context) {
        showState(views, context, R.string.widget_not_login)
        val intent = Intent(context, FavoriteWidgetProvider::class.java).setAction("action.require.login")
        // FLAG_IMMUTABLE fits here because the intent is complete and nothing fills it in later.
        views.setOnClickPendingIntent(R.id.widget_status, PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE))
    }

    /** The list of stops; the state line only when there are no groups. */
    fun showResult(views: RemoteViews, result: FavoritesResult.Result, context: Context) {
        // The list stays visible even over an empty adapter.
        views.setViewVisibility(R.id.favorites_list, View.VISIBLE)
        views.setViewVisibility(R.id.widget_status, if (result.items.isEmpty()) View.VISIBLE else View.GONE)
        // The empty-favourites text is set even when the line is hidden, so it is already in place
        // whenever items is empty.
        views.setTextViewText(R.id.widget_status, context.getString(R.string.favorites_empty))
    }

    private fun showState(views: RemoteViews, context: Context, text: Int) {
        // GONE rather than INVISIBLE, so the list takes no space while a state line is shown.
        views.setViewVisibility(R.id.favorites_list, View.GONE)
        views.setViewVisibility(R.id.widget_status, View.VISIBLE)
        views.setTextViewText(R.id.widget_status, context.getString(text))
    }
}
