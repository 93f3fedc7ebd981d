/*
 * Hosts the directions screen, where the user picks a start and an end endpoint, and forwards
 * picked routes and external map requests out of the activity. The two autocomplete holders, a
 * fixed departure time and the tracking event go into DirectionsScreen, along with two callbacks.
 * One callback builds a transit link for a maps app, and the other opens the route screen. An
 * optional destination stop arrives as an intent extra and reaches the view model after the
 * content is set. Each resume logs a screen view and asks for a fresh location for the view model.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import autocomplete.AutocompleteHolder
import autocomplete.AutocompleteTarget
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import permission.LocationPermissions
import kotlinx.coroutines.launch
import model.BusRoute
import model.BusStopInfo
import screen.DirectionsScreen
import theme.AbuTheme
import tracking.TrackingEvent
import tracking.TrackingScreen
import util.ActivityUtil
import link.IntentUtil
import util.yi13nSendScreenView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DirectionsActivity : BaseActivity() {

    companion object {
        /**
         * Both formatters use the device's default locale: the first gives year, abbreviated month
         * name and day, and the second gives a 24-hour hour and minute.
         */
        val dateFormat = SimpleDateFormat("yyyy-MMM-dd", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        /**
         * With a null destination no extra is added, so onCreate reads null and passes null to
         * setDestinationStop.
         */
        fun start(activity: Activity, destination: BusStopInfo?) {
            activity.startActivity(Intent(activity, DirectionsActivity::class.java).also { intent ->
                destination?.run {
                    intent.putExtra("bundle_key_destination_stop", this)
                }
            })
        }
    }

    private val trackingEvent = TrackingEvent.RoutePlanning
    /**
     * The true flag marks the start endpoint and false marks the end; as activity fields, both
     * holders outlive recompositions.
     */
    private val startHolder = AutocompleteHolder(AutocompleteTarget.Endpoint(true))
    private val endHolder = AutocompleteHolder(AutocompleteTarget.Endpoint(false))
    /**
     * Calendar.getInstance captures the current moment on first access, and calendar.time.time
     * then returns that same epoch millisecond value on every recomposition, so the time given to
     * the screen does not advance.
     */
    private val calendar by lazy { Calendar.getInstance() }
    private val viewModel by viewModels<DirectionsViewModel> { DirectionsViewModel.Factory() }

    private fun openRoute(route: BusRoute) {
        RouteActivityV2.start(this, route.routeKey, route.directionId)
        // Plays the enter animation for the route screen while this screen stays in place.
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_stay)
    }

    private fun updateLocation(location: Location?) {
        viewModel.onLocationUpdated(location)
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AbuTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = {
                                Text(stringResource(R.string.take_route_start_text))
                            },
                        )
                    },
                ) {
                    DirectionsScreen(
                        startHolder,
                        endHolder,
                        calendar.time.time,
                        trackingEvent,
                        { startLatitude: Double, startLongitude: Double, endLatitude: Double, endLongitude: Double ->
                            var fromLatitude = startLatitude
                            var fromLongitude = startLongitude
                            var toLatitude = endLatitude
                            var toLongitude = endLongitude
                            // Endpoints without valid coordinates fall back to the current location
                            val location = LocationPermissions.lastKnownLocation()
                            if (location != null) {
                                // isValidLocation takes longitude first, and each endpoint is
                                // replaced on its own: an invalid start with a valid end sends the
                                // device position as saddr and keeps the chosen daddr. Without a
                                // last known location, both pairs go into the link unchanged.
                                if (!LocationPermissions.isValidLocation(fromLongitude, fromLatitude)) {
                                    fromLatitude = location.latitude
                                    fromLongitude = location.longitude
                                }
                                if (!LocationPermissions.isValidLocation(toLongitude, toLatitude)) {
                                    toLatitude = location.latitude
                                    toLongitude = location.longitude
                                }
                            }
                            val uri = Uri.parse(
                                "http://maps.google.com/maps?saddr=$fromLatitude,$fromLongitude&daddr=$toLatitude,$toLongitude&mode=transit"
                            )
                            // Prefer Google Maps, otherwise let any app handle the link
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.setPackage("com.google.android.apps.maps")
                            // resolveActivity returns null when no activity in the maps package
                            // handles the intent; a new intent with no package then lets the
                            // system pick any handler.
                            val target = if (intent.resolveActivity(packageManager) == null) {
                                Intent(Intent.ACTION_VIEW, uri)
                            } else {
                                intent
                            }
                            IntentUtil.startActivitySafely(this, target)
                        },
                    ) { route -> openRoute(route) }
                }
            }
        }

        ActivityUtil.setupWindow(this)

        // Reads the extra set by start, so a launch without a destination hands null to the view
        // model.
        viewModel.setDestinationStop(intent.getParcelableExtra("bundle_key_destination_stop"))
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(TrackingScreen.RoutePlanning) {
            setEventType(trackingEvent)
        }
        // The request runs in lifecycleScope, so it is cancelled when the activity is destroyed;
        // every resume starts a new one and passes its location, or null, to the view model.
        lifecycleScope.launch {
            updateLocation(LocationPermissions.requestLocation(false, "direction", applicationContext)?.location)
        }
    }
}
