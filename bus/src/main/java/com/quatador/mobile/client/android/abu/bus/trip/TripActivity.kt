/*
 * Shows a Compose screen of travel content driven by a TripViewModel and reports tracking events
 * for it. onCreate starts loading, then renders BikeViewModel.Content from the view model's live
 * state and the theme colors. User actions come back to the activity as callbacks that open a
 * route screen, open one of three links, or send a region event. onResume sends a screen view
 * tagged with the same product as the region events.
 */
package com.quatador.mobile.client.android.abu.bus.trip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import config.Environment
import settings.Features
import settings.ThemeColors
import tracking.TrackingEvent
import tracking.ExtraKey as TrackingExtraKey
import tracking.TrackingScreen
import travel.BikeViewModel
import travel.BusViewModelFactory
import travel.TripViewModel
import util.LinkOpener
import util.yi13nSend
import util.yi13nSendScreenView

class TripActivity : BaseActivity() {
    /**
     * The view model is created lazily through the factory on first access, and it survives
     * configuration changes.
     */
    private val viewModel: TripViewModel by viewModels {
        BusViewModelFactory(Environment.Default.get(), Features.get())
    }
    private val product = TrackingEvent.TaiwanTravel

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, TripActivity::class.java)
    }

    // Maps the localized or English region label to the tracked region code.
    private fun onPageSelected(region: String) {
        // Labels outside this table are sent unchanged. For example, "West" and "中部" both become
        // "CENTRAL", while "Central" is sent as "Central".
        val loc = when (region) {
            "East" -> "EASTERN"
            "West" -> "CENTRAL"
            "North" -> "NORTHERN"
            "South" -> "SOUTHERN"
            "Island" -> "OFF_ISLAND"
            "中部" -> "CENTRAL"
            "北部" -> "NORTHERN"
            "南部" -> "SOUTHERN"
            "東部" -> "EASTERN"
            "離島" -> "OFF_ISLAND"
            else -> region
        }
        yi13nSend("taiwan_travel_region") {
            setProduct(product)
            extras { this[TrackingExtraKey.REGION] = loc }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // load runs before setContent. It runs again on every recreation against the same retained
        // view model.
        viewModel.load()
        setContent {
            val state = viewModel.liveState().observeAsState()
            BikeViewModel.Content(
                state = state,
                colors = ThemeColors(this).flow().collectAsStateWithLifecycle(),
                onPageSelected = ::onPageSelected,
                openRoute = { trip ->
                    RouteActivityV2.start(this, trip.routeId, trip.routeName)
                },
                openFirstLink = { trip -> LinkOpener.open(this, trip.firstLink) },
                openSecondLink = { trip -> LinkOpener.open(this, trip.secondLink) },
                openThirdLink = { trip -> LinkOpener.open(this, trip.thirdLink) },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // This fires on every resume, not only on first creation, so returning to this screen
        // counts as another view.
        yi13nSendScreenView(TrackingScreen.TaiwanTravel) { setProduct(product) }
    }
}
