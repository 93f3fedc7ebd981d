package page

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.favorites.EstimationCallbacks
import estimation.Estimation

/**
 * A page of the favourites screen: a group's stops, each with its route and the bus coming; a tap
 * opens the stop, a long press asks for its details, both through the screen's
 * [EstimationCallbacks.Listener].
 */
class EstimationPageView(context: Context) : ScrollView(context) {
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var groupId = 0

    init {
        addView(rows)
    }

    fun setGroupId(groupId: Int) {
        this.groupId = groupId
    }

    fun setEstimations(estimations: List<Estimation>) {
        rows.removeAllViews()
        val listener = context as? EstimationCallbacks.Listener
        for (estimation in estimations) {
            val row = LayoutInflater.from(context).inflate(R.layout.item_favorite_stop, rows, false)
            val stop = estimation.detail().favorite
            row.findViewById<TextView>(R.id.favorite_route).text = stop.routeName
            row.findViewById<TextView>(R.id.favorite_stop).text = stop.stopName
            row.findViewById<TextView>(R.id.favorite_estimate).apply {
                text = estimateText(estimation)
                setTextColor(estimation.color)
            }
            row.setOnClickListener { listener?.onEstimationSelected(groupId, estimation) }
            row.setOnLongClickListener { listener?.onEstimationDetailsRequested(groupId, estimation); true }
            rows.addView(row)
        }
    }

    private fun estimateText(estimation: Estimation): String {
        val estimate = estimation.estimate ?: return context.getString(R.string.favorites_no_bus)
        return when {
            estimate.seconds < 0 -> estimate.time
            estimate.seconds < 60 -> context.getString(R.string.favorites_arriving)
            else -> context.getString(R.string.favorites_minutes, estimate.seconds / 60)
        }
    }
}
