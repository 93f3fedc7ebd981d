/*
 * Shows a one-off popup hint below a control and records in the "switch_hints" preferences, keyed
 * by the enum name, that the type has been shown.
 */
package common

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R

/** One-time hints under a control that switches what a screen shows; each type is shown once. */
object SwitchHints {
    enum class Type(val text: Int) { METRO_SWITCH(R.string.metro_switch_hint) }

    fun show(activity: Activity, anchor: View, type: Type) {
        val preferences = activity.getSharedPreferences("switch_hints", Context.MODE_PRIVATE)
        // A finishing activity gets no popup, and the type then stays unshown for a later call.
        if (preferences.getBoolean(type.name, false) || activity.isFinishing) return
        // The flag is written before the popup appears, so from here on the hint counts as seen.
        preferences.edit().putBoolean(type.name, true).apply()
        val text = TextView(activity).apply {
            setText(type.text)
            setPadding(24, 16, 24, 16)
            setBackgroundColor(ThemeColors(activity).background())
            setTextColor(android.graphics.Color.WHITE)
        }
        val wrap = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        PopupWindow(text, wrap, wrap, true).showAsDropDown(anchor)
    }
}
