/*
 * A FrameLayout that inflates a Material TabLayout and builds its tabs itself, from a ViewPager's
 * PagerAdapter, using custom item views. setupWithViewPager links the pager, registers an adapter
 * change listener and a DataSetObserver, and keeps the pager in a weak reference. After that,
 * populateTabs rebuilds every tab whenever the adapter is replaced or its data changes. Selection
 * events go to an internal listener, which forwards them to the optional external listener and
 * switches the title text style.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import P5.TabTextStyles
import theme.ThemeColors
import util.DensityUtil

import android.content.Context
import android.content.res.ColorStateList
import android.database.DataSetObserver
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference

import res.ColorIds
import res.LayoutIds
import res.ResourceIds

@StabilityInferred(parameters = 0)
class BusTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val tabLayout: TabLayout
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null
    /**
     * Read by the data observer to find the current adapter, and by populateTabs to find the
     * current page; if the pager has been collected, get() returns null and populateTabs does
     * nothing.
     */
    private var weakReferenceOldPager: WeakReference<ViewPager>? = null

    @ColorInt
    private val selectedTabColor: Int

    @ColorInt
    private val unselectedTabColor: Int

    /**
     * Kept as single instances so they can be removed or unregistered before being added again,
     * which stops callbacks from running twice.
     */
    private val onAdapterChangeListener = AdapterChangeListener()
    private val adapterDataObserver = AdapterDataObserver()

    init {
        LayoutInflater.from(context).inflate(LayoutIds.tabContainer, this, true)
        tabLayout = findViewById(ResourceIds.tabLayout)
        // Registered once here. The external listener is held in a field, so
        // setTabSelectedListener can replace it without touching the TabLayout.
        tabLayout.addOnTabSelectedListener(TabSelectionListener())

        val themeBackgroundColor = ThemeColors(getContext()).backgroundColor()
        background = ColorDrawable(themeBackgroundColor)

        selectedTabColor = ContextCompat.getColor(context, ColorIds.tabTextSelected)
        unselectedTabColor = ContextCompat.getColor(context, ColorIds.tabTextUnselected)
    }

    private fun populateTabs(adapter: PagerAdapter?) {
        if (adapter == null) return
        tabLayout.removeAllTabs()
        // More than two pages scroll: three pages gives MODE_SCROLLABLE, two gives MODE_FIXED.
        tabLayout.setTabMode(if (adapter.count > 2) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED)

        // Screen width in pixels, or null if DensityUtil gives none; when null, each title's
        // maxWidth is left unchanged.
        val safePadding: Int? = DensityUtil.getScreenSize(context)?.x

        // Titles are read once, before any tab is built; a null title becomes an empty string.
        val pageTitles = List(adapter.count) { adapter.getPageTitle(it)?.toString() ?: "" }
        val inflater = LayoutInflater.from(context)

        pageTitles.forEachIndexed { idx, title ->
            val newTab = tabLayout.newTab()
            // Passing this as parent with attach set to false gives the view layout params without
            // adding it to the FrameLayout.
            val view = inflater.inflate(LayoutIds.tabItem, this, false)
            (view.findViewById<View>(android.R.id.text1) as? TextView)?.apply {
                setTextColor(
                    createTabTextColors(
                        selectedTabColor = selectedTabColor,
                        unselectedTabColor = unselectedTabColor
                    )
                )
                // Keep the title 56dp narrower than the screen width
                safePadding?.let {
                    maxWidth = it - DensityUtil.dpToPx(
                        56,
                        context
                    )
                }
            }
            newTab.setCustomView(view)
            val tabTitle = pageTitles.getOrNull(idx)
            newTab.setText(tabTitle)
            // Added unselected: selecting the first tab here would move the pager to page 0.
            tabLayout.addTab(newTab, false)
        }
        // Keep the selected tab on the pager's current page.
        weakReferenceOldPager?.get()?.currentItem?.let { current ->
            if (current != tabLayout.selectedTabPosition && current < tabLayout.tabCount) {
                tabLayout.getTabAt(current)?.select()
            }
        }
    }

    private fun createTabTextColors(
        @ColorInt selectedTabColor: Int,
        @ColorInt unselectedTabColor: Int
    ): ColorStateList {
        // ColorStateList takes the first state set that matches, in order: a selected tab gets the
        // first color, and any tab that is not selected matches the negated state.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_selected)
        )
        val colors = intArrayOf(selectedTabColor, unselectedTabColor)
        return ColorStateList(states, colors)
    }

    private inner class AdapterChangeListener : ViewPager.OnAdapterChangeListener {
        override fun onAdapterChanged(
            viewPager: ViewPager,
            oldAdapter: PagerAdapter?,
            newAdapter: PagerAdapter?
        ) {
            // A null new adapter leaves the current tabs as they are.
            newAdapter?.let {
                populateTabs(newAdapter)
                // DataSetObservable throws IllegalStateException when asked to unregister an
                // observer that was never registered, or to register one twice. Unregistering
                // first, with the exception swallowed, leaves exactly one registration.
                try {
                    it.unregisterDataSetObserver(adapterDataObserver)
                } catch (exception: Exception) {
                }
                it.registerDataSetObserver(adapterDataObserver)
            }
        }
    }

    private inner class AdapterDataObserver : DataSetObserver() {
        /**
         * Both callbacks rebuild from the adapter the pager holds now, not from one stored when
         * the observer was registered.
         */
        override fun onChanged() {
            populateTabs(weakReferenceOldPager?.get()?.adapter)
        }

        override fun onInvalidated() {
            populateTabs(weakReferenceOldPager?.get()?.adapter)
        }
    }

    private inner class TabSelectionListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tabSelectedListener?.onTabSelected(tab)
            // getTabTextView returns null when the tab has no custom view, and then no style is
            // applied.
            getTabTextView(tab)?.let { TabTextStyles.applySelectedStyle(it) }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            tabSelectedListener?.onTabUnselected(tab)
            getTabTextView(tab)?.let {
                TabTextStyles.applyUnselectedStyle(it)
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
            tabSelectedListener?.onTabReselected(tab)
        }
    }

    fun getSelectedTabPosition(): Int {
        return tabLayout.selectedTabPosition
    }

    fun getTabSelectedListener(): TabLayout.OnTabSelectedListener? {
        return tabSelectedListener
    }

    fun setTabSelectedListener(listener: TabLayout.OnTabSelectedListener?) {
        this.tabSelectedListener = listener
    }

    private fun getTabTextView(tab: TabLayout.Tab?): TextView? {
        // run returns the text1 view straight from the function; a null tab or custom view falls
        // through to null.
        tab?.customView?.run {
            return findViewById(android.R.id.text1)
        }
        return null
    }

    fun getTabAt(index: Int): TabLayout.Tab? {
        return tabLayout.getTabAt(index)
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        // Passing false asks TabLayout not to watch the adapter itself; the listener and observer
        // registered below rebuild the tabs through populateTabs.
        tabLayout.setupWithViewPager(viewPager, false)

        // Removing the listener from both the old and the new pager before adding it means calling
        // this twice with the same pager still leaves one listener.
        weakReferenceOldPager?.get()?.removeOnAdapterChangeListener(onAdapterChangeListener)
        viewPager.removeOnAdapterChangeListener(onAdapterChangeListener)
        viewPager.addOnAdapterChangeListener(onAdapterChangeListener)

        weakReferenceOldPager = null
        weakReferenceOldPager = WeakReference(viewPager)

        val adapter = viewPager.adapter

        // With no adapter yet, no tabs are built now; the adapter change listener builds them once
        // an adapter is set.
        adapter?.let {
            populateTabs(it)

            try {
                it.unregisterDataSetObserver(adapterDataObserver)
            } catch (exception: Exception) {
            }
            it.registerDataSetObserver(adapterDataObserver)
        }
    }
}
