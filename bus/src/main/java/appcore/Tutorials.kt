/*
 * Shows a one-time hint as a popup under an anchor view. Shared preferences record that the hint
 * was shown, keyed by the type's enum name.
 */
package appcore

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes
import com.quatador.mobile.client.android.abu.bus.R
import theme.ThemeColors

/** One-time hints that point at a control of a screen. Each type is shown once, then never again. */
object Tutorials {

    enum class Type(@StringRes val message: Int) {
        ROUTE_REPORT(R.string.tutorial_route_report)
    }

    /** Shows the hint of [type] below [anchorView], unless it was shown before or there is no anchor. */
    fun show(activity: Activity, anchorView: View?, type: Type) {
        val preferences = activity.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // A missing anchor or a finishing activity returns before the hint is marked shown, so the
        // hint can still appear later.
        if (anchorView == null || activity.isFinishing || preferences.getBoolean(type.name, false)) return
        val text = TextView(activity).apply {
            setText(type.message)
            setPadding(PADDING, PADDING, PADDING, PADDING)
            setBackgroundColor(ThemeColors(activity).primaryColor())
            setTextColor(android.graphics.Color.WHITE)
        }
        val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.isOutsideTouchable = true
        // Tapping the hint dismisses it.
        text.setOnClickListener { popup.dismiss() }
        popup.showAsDropDown(anchorView)
        // The hint is marked shown as soon as it is displayed, not when it is dismissed; apply
        // writes asynchronously.
        preferences.edit().putBoolean(type.name, true).apply()
    }

    /**
     * Name of the preferences file; hints recorded under another name would show again.
     */
    private const val NAME = "tutorials"
    /**
     * Raw pixels, as setPadding takes them.
     */
    private const val PADDING = 24
}
