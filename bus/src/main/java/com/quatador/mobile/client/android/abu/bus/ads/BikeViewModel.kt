/*
 * A FrameLayout with no children. setStyle applies the padding and background and keeps the
 * scenario, which startRefresh only writes to the log, and only while not paused; onPause and
 * onResume toggle that flag.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import adconfig.BannerAdConfig.ScenarioType
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import logging.AppLogger

/**
 * The banner ad view of [BannerFragment]. Stand-in for the ad service behind it, which is not
 * here: each refresh asks for an ad and none loads, so the view stays empty and hidden.
 */
class BikeViewModel(context: Context) : FrameLayout(context) {
    private var scenario = ScenarioType.Default
    private var paused = false

    init {
        // Gone from the start, so the banner takes no layout space.
        visibility = View.GONE
    }

    fun setStyle(padding: Int, backgroundColor: Int, scenario: ScenarioType) {
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(backgroundColor)
        this.scenario = scenario
    }

    fun startRefresh() {
        if (!paused) {
            AppLogger.log("banner ${scenario.name}: no ad")
        }
    }

    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
    }

    fun destroy() {
        // Clears any children; the view itself stays usable.
        removeAllViews()
    }

    companion object {
        /** The padding around a banner, in dp. */
        @JvmStatic
        fun bannerPadding(): Int = 8
    }
}
