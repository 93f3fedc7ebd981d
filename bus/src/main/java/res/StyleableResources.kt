/*
 * Gives Kotlin and Java callers the BannerFragment and SelectionRecyclerView attribute arrays for
 * obtainStyledAttributes, with the indexes of their attributes in those arrays.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Styleable attributes that the code reads through this name; each points at the app's R. */
object StyleableResources {
    @JvmField
    val bannerFragment: IntArray = R.styleable.BannerFragment
    const val bannerFragmentBackgroundColor = R.styleable.BannerFragment_bannerBackgroundColor
    const val bannerFragmentEnablePadding = R.styleable.BannerFragment_enablePadding
    const val bannerFragmentScenarioType = R.styleable.BannerFragment_scenarioType
    @JvmField
    val SelectionRecyclerView: IntArray = R.styleable.SelectionRecyclerView
    const val SelectionRecyclerView_multiSelect = R.styleable.SelectionRecyclerView_multiSelect
}
