/*
 * Stand-in for the ad service's controllers of the railway screens: this build has no ad service,
 * so they load and show no ad.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import android.app.Activity
import androidx.lifecycle.Lifecycle

/** The ads of a list screen: none. */
class AdsController(activity: Activity, lifecycle: Lifecycle)

/** The ads' impressions on a result screen: none. */
class AdsTracker(activity: Activity, lifecycle: Lifecycle)

/** The ad navigation of a detail screen: none. */
class NavGraph(activity: Activity, lifecycle: Lifecycle)
