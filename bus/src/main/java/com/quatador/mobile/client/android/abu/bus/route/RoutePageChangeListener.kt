/*
 * Reacts to ViewPager page changes by notifying the route activity first and then tracking the
 * selected path position.
 */
package com.quatador.mobile.client.android.abu.bus.route

import androidx.viewpager.widget.ViewPager
import tracking.EventParam

class RoutePageChangeListener(private val activity: RouteActivityV2) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        activity.onRoutePageSelected()
        // The position is zero-based, so selecting the second path sends "1".
        activity.trackEvent("bus_route_path_select", EventParam.ACTION.getKey(), position.toString())
    }
}
