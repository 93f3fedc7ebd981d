package com.quatador.mobile.client.android.abu.bus.metro

import android.content.Context
import androidx.fragment.app.Fragment
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab

/** A city's content on the metro screen; the screen's display tabs are handed to it. */
abstract class MetroFragment : Fragment() {
    /** The city key this fragment shows. */
    fun city(): String? = arguments?.getString(KEY_CITY)

    abstract fun selectTab(position: Int)

    abstract fun attachTab(tab: MetroTab)

    companion object {
        const val KEY_CITY = "key_city"
    }
}

/** The display tabs' titles and the one selected. */
class MetroTabItems(private val titles: List<String>, private val selected: Int) {
    fun tabTitles(context: Context): List<String>? = titles

    fun selectedTabIndex(): Int = selected
}
