/*
 * Supplies the rows of a collection app widget. onDataSetChanged flattens the repository's latest
 * Result into rows, and getCount and getViewAt then read that list by position. Any other state
 * leaves the list empty, so the widget shows no rows. Each row sets fill-in extras on its click,
 * which complete the widget's click template.
 */
package widgetui

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.os.bundleOf
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoritesRepository
import estimation.estimateText
import widgetdata.FavoritesResult

/**
 * The favourites widget's rows: each favourite stop with its route and estimate, a group without
 * stops as one row. A tap on a row opens the favourites screen at the row's group.
 */
class FavoriteWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    /**
     * pageIndex is the group's index and is sent with the click; emptyGroup marks the placeholder
     * row that stands for a group with no stops.
     */
    private class Row(val route: String, val stop: String, val estimate: String, val pageIndex: Int, val emptyGroup: Boolean)

    private var rows: List<Row> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        // Loading, error, not-signed-in and other non-Result states cast to null, which gives no
        // rows.
        val result = FavoritesRepository.current() as? FavoritesResult.Result
        rows = result?.items.orEmpty().flatMap { item ->
            if (item.stops.isEmpty()) {
                listOf(Row(item.name, context.getString(R.string.favorites_empty), "", item.groupIndex, true))
            } else {
                item.stops.map {
                    // The !! holds because this branch runs only when result was non-null; a stop
                    // with no estimate passes null to estimateText.
                    val estimate = result!!.estimates[Triple(it.routeKey, it.pathId, it.stopId)]
                    Row(it.routeName, it.stopName, estimateText(context, estimate), item.groupIndex, false)
                }
            }
        }
    }

    override fun onDestroy() {}

    override fun getCount(): Int = rows.size

    override fun getViewAt(position: Int): RemoteViews {
        val row = rows[position]
        return RemoteViews(context.packageName, R.layout.item_favorite_stop).apply {
            setTextViewText(R.id.favorite_route, row.route)
            setTextViewText(R.id.favorite_stop, row.stop)
            setTextViewText(R.id.favorite_estimate, row.estimate)
            // Both values travel in one bundle under the extra key bundle.extra.
            val extra = bundleOf("extra.page_index" to row.pageIndex, "extra.group.empty" to row.emptyGroup)
            setOnClickFillInIntent(R.id.favorite_row, Intent().putExtra("bundle.extra", extra))
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are list positions, so they change whenever the rows change.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false
}
