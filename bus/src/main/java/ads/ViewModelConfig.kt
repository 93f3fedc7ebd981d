/*
 * The secondary constructor takes a screen and uses its placement string; for example, RouteInfo
 * gives route_info.
 */
package ads

/**
 * The ad banner of a screen: which placement it shows, and whether the screen shows a full-screen
 * ad besides it.
 */
data class ViewModelConfig(val placement: String, val interstitial: Boolean = false) {
    constructor(screen: AdScreen.Type, interstitial: Boolean) : this(screen.placement, interstitial)
}
