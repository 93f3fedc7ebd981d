/*
 * Shows a row of metro tabs titled from a MetroTabItems and tints each title by selection state.
 * setTabs rebuilds the strip through addTab, which gives each title view its starting color. The
 * class then listens to its own selection events to swap colors and pass each selection to one
 * optional outside listener, so every constructor must register it.
 */
package com.quatador.mobile.client.android.abu.bus.metro.ui

import theme.ThemeColors
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.metro.MetroTabItems
import res.ColorIds
import res.LayoutIds
import res.ResourceIds

@StabilityInferred(parameters = 0)
class MetroTab : TabLayout, TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
    private var tabSelectedListener: TabSelectedListener? = null
    /**
     * Property initializers run after the superclass constructor, so context is already set here
     * and both colors are resolved once per view.
     */
    private val selectedTabTextColor = ThemeColors(context).accentColor()
    private val unselectedTabTextColor = ContextCompat.getColor(context, ColorIds.tabTextUnselected)

    constructor(context: Context) : super(context) {
        addOnTabSelectedListener(this)
        // disable the ripple effect on tabs
        tabRippleColor = null
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        addOnTabSelectedListener(this)
        // disable the ripple effect on tabs
        tabRippleColor = null
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        addOnTabSelectedListener(this)
        // disable the ripple effect on tabs
        tabRippleColor = null
    }

    /**
     * Clearing first makes a repeat call replace the tabs rather than append to them, and a null
     * items or title list leaves the strip empty. For example, titles A, B, C with
     * selectedTabIndex 1 show B in the accent color and A and C in the unselected color.
     */
    fun setTabs(items: MetroTabItems?) {
        removeAllTabs()
        items?.let {
            items.tabTitles(context)?.forEachIndexed { index, item ->
                addTab(item, index == items.selectedTabIndex())
            }
        }
    }

    private fun addTab(text: String, selected: Boolean) {
        val view = LayoutInflater.from(context).inflate(LayoutIds.metroTabItem, null)
        val textView = view.findViewById<TextView>(ResourceIds.tabTitle)
        textView.text = text
        val tab = newTab()
        tab.customView = textView

        // The starting color is set here because onTabUnselected only runs for a tab that was
        // selected before, so tabs added unselected would otherwise keep the layout's own color.
        if (selected) {
            textView.setTextColor(selectedTabTextColor)
        } else {
            textView.setTextColor(unselectedTabTextColor)
        }

        addTab(
            tab, selected
        )
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // The outside listener hears new selections only, not reselections or unselections, and is
        // called before the title is recolored.
        tabSelectedListener?.onTabSelected(tab)

        tab.customView?.findViewById<TextView>(ResourceIds.tabTitle)
            ?.setTextColor(selectedTabTextColor)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tab.customView?.findViewById<TextView>(ResourceIds.tabTitle)
            ?.setTextColor(unselectedTabTextColor)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        // nothing to do on reselection
    }

    fun getOnTabSelectedListener(): TabSelectedListener? = tabSelectedListener

    fun setOnTabSelectedListener(tabListener: TabSelectedListener?) {
        tabSelectedListener = tabListener
    }

    interface TabSelectedListener {
        fun onTabSelected(tab: TabLayout.Tab)
    }
}
