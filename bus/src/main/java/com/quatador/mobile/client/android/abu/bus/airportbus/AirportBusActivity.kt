/*
 * Shows the airport bus screen in Compose from the view model's UI state and keeps the selected
 * tab across visits in ReminderPreferences. The stored tab is seeded from the state's initial tab
 * the first time. Tab changes from onPinChange are held in memory and saved only when the activity
 * pauses. Tapping a route sends an analytics event and then opens the route screen, and each
 * resume sends a screen-view event.
 */
package com.quatador.mobile.client.android.abu.bus.airportbus

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.livedata.observeAsState
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import navigation.NavGraph
import preferences.ReminderPreferences
import screens.AirportBusScreen
import theme.BusTheme
import tracking.TrackingEvent
import tracking.TrackingScreen
import utils.Analytics

class AirportBusActivity : base.BaseActivity() {

    private val viewModel: AirportBusViewModel by viewModels()
    private val screen: TrackingEvent = TrackingEvent.AirportbusView
    /**
     * Null until the screen reports a tab change.
     */
    private var selectedId: Int? = null

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BusTheme {
                androidx.compose.material.Scaffold(
                    content = {
                        val background = viewModel.uiState().observeAsState()

                        // -1 means no tab has been stored yet
                        if (ReminderPreferences.airportBusTab() == -1) {
                            // If the state has not loaded yet, 0 is stored; once stored, the value
                            // is no longer -1, so a later initialTab is not used.
                            ReminderPreferences.setAirportBusTab(background.value?.initialTab() ?: 0)
                        }

                        AirportBusScreen(
                            state = background.value,
                            unpin = ReminderPreferences.airportBusTab(),
                            onPinChange = { id -> selectedId = id },
                            onRouteSelect = { route ->
                                Analytics.yi13nSend("airportbus_route_select") {
                                    setSourceScreen(screen)
                                }
                                RouteActivityV2.start(this, route.routeKey, route.routeName)
                            }
                        )
                    },
                    topBar = NavGraph.topBar(),
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // When no tab was chosen during this visit, the stored tab is left as it was.
        selectedId?.also {
            ReminderPreferences.setAirportBusTab(it)
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.yi13nSendScreenView(TrackingScreen.AirportbusRoute) {
            setScreen(screen)
        }
    }
}
