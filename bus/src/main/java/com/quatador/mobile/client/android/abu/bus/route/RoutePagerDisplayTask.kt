/*
 * Runnable that ends the ROUTE_PAGER_DISPLAY performance trace when it runs, so the trace spans
 * from its start until this task executes.
 */
package com.quatador.mobile.client.android.abu.bus.route

import appcore.PerformanceTracker as PerformanceTracer
import android.view.View

class RoutePagerDisplayTask(private val view: View) : Runnable {
    override fun run() {
        PerformanceTracer.stop(PerformanceTracer.Trace.ROUTE_PAGER_DISPLAY)
    }
}
