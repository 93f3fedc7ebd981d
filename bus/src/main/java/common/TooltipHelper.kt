/*
 * Builds a padded TextView from the type's string, shows it as a focusable dropdown under the
 * anchor, and posts the popup's dismissal through the anchor.
 */
package common

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes
import com.quatador.mobile.client.android.abu.bus.R

/** A tip below a view that closes when touched outside or after a few seconds. */
object TooltipHelper {
    enum class Type(@StringRes val textResId: Int) {
        PLANT_TREE_COMPLETE(R.string.tooltip_plant_tree_complete)
    }

    fun show(activity: Activity, anchor: View, type: Type) {
        // An anchor with no window token is not attached yet, and showing a popup from it would
        // fail, so the call does nothing.
        if (activity.isFinishing || anchor.windowToken == null) return
        val text = TextView(activity).apply {
            setText(type.textResId)
            setPadding(24, 16, 24, 16)
            setBackgroundColor(activity.getColor(R.color.primary_dark))
            setTextColor(activity.getColor(android.R.color.white))
        }
        val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.showAsDropDown(anchor)
        // 5000 ms is five seconds; the runnable runs through the anchor's message queue.
        anchor.postDelayed({ popup.dismiss() }, 5000L)
    }
}
