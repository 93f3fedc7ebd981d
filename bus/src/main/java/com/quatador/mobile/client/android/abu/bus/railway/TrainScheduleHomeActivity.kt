/*
 * Hosts the train schedule home screen: a Compose scaffold whose top bar opens the station
 * timetable and whose body is TrainSearch.Screen, driven by the activity's view model. onCreate
 * sets the content first and then asks ActivityUtil for location permission, so the view model
 * gets either a default or a fetched location after the UI exists. The search screen reports
 * clicks through sendClick and opens results through gotoSearchResult, which passes a
 * SearchCondition to TrainScheduleResultActivity. A screen view is sent on each resume.
 * DateTimeString and DialogType are nested types.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import railwayui.AppStyles
import railwayui.SignInCallback
import trainsearch.TrainSearch
import utils.Analytics
import utils.ActivityLauncher
import util.ActivityUtil
import util.LifecycleEffects
import theme.BusTheme
import tracking.TrackingEvent
import tracking.TrackingKey
import tracking.TrackingScreen
import resources.ResourceStrings
import permission.LocationPermissions
import base.BaseActivity
import appbar.BusTopAppBar
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.TimeZone

class TrainScheduleHomeActivity : BaseActivity() {

    companion object {
        /**
         * Builds an explicit intent for this activity and passes it, with the caller's context, to
         * ActivityLauncher.
         */
        fun start(context: Context) {
            ActivityLauncher.launch(
                context,
                Intent(
                    context,
                    TrainScheduleHomeActivity::class.java
                )
            )
        }
    }

    /**
     * Obtained through viewModels(), so one instance survives configuration changes and is shared
     * by the Compose screen and both location callbacks.
     */
    private val viewModel: SignInCallback by viewModels()

    /**
     * Tracking value attached to every screen-view event sent on resume.
     */
    private val screen = TrackingEvent.TrainScheduleV2

    /**
     * The lint suppression covers the Scaffold content lambda, which receives paddingValues but
     * does not apply them to TrainSearch.Screen.
     */
    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            BusTheme {
                Scaffold(topBar = {
                    BusTopAppBar(
                        title = stringResource(ResourceStrings.trainScheduleTitle),
                        actions = {
                            IconButton(
                                onClick = {
                                    sendClick("all_train")
                                    StationTimetableActivity.start(this@TrainScheduleHomeActivity)
                                },
                                content = AppStyles.timetableButtonIcon
                            )
                        }
                    )
                }, bottomBar = AppStyles.bottomBar, content = { paddingValues ->
                    TrainSearch.Screen(
                        viewModel,
                        ::sendClick,
                        ::gotoSearchResult
                    )

                    doOnResume {
                        // doOnResume is called from composition, so this screen view is sent on
                        // each ON_RESUME while the content is composed, not once in onCreate;
                        // coming back from the timetable or result screens logs it again.
                        Analytics.yi13nSendScreenView(TrackingScreen.TrainScheduleV2) {
                            setScreen(screen)
                        }
                    }
                })
            }
        }
        // The request comes after setContent, so the screen is already showing while the location
        // is resolved; the first callback sets the default location, and the second looks one up.
        ActivityUtil.requestLocationPermission(
            this,
            {
                viewModel.setLocation(LocationPermissions.defaultLocation())
            },
            {
                // 位置情報バックで取得
                lifecycleScope.launch {
                    val resultModel = LocationPermissions.fetchLocation(
                        false,
                        "railway",
                        applicationContext
                    )
                    // A null result and a null location in it both fall back to the same default
                    // the first callback uses, so setLocation is called once per fetch either way.
                    val location = resultModel?.location ?: LocationPermissions.defaultLocation()
                    viewModel.setLocation(location)
                }
            }
        )
    }

    // Runs the given action every time the lifecycle reaches ON_RESUME
    @Composable
    private fun doOnResume(onResume: () -> Unit) {
        // remember keyed on onResume keeps one observer across recompositions and builds a new one
        // only when a different onResume lambda is passed; every event other than ON_RESUME is
        // ignored.
        val observer: (LifecycleOwner, Lifecycle.Event) -> Unit = remember(onResume) {
            { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    onResume()
                }
            }
        }
        LifecycleEffects.OnLifecycleEvent(observer)
    }

    private fun gotoSearchResult(it: TrainScheduleResultActivity.SearchCondition) {
        TrainScheduleResultActivity.start(
            this,
            it
        )
    }

    /**
     * Every click on this screen is sent as the same trainhome_click event; only the SLK extra,
     * such as "all_train" for the timetable button, tells them apart.
     */
    private fun sendClick(slk: String) {
        Analytics.yi13nSend("trainhome_click") {
            extras {
                put(TrackingKey.SLK, slk)
            }
        }
    }

    @Immutable
    data class DateTimeString(val timestamp: Long) {
        val timeZone: TimeZone
        private val year: Int
        private val month: Int
        private val day: Int
        val hour: Int
        val minute: Int
        val dateString: String
        val timeString: String

        init {
            // Calendar.getInstance uses the device's default time zone, so one timestamp can give
            // different fields on devices in different zones; that zone is kept in timeZone.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            timeZone = calendar.timeZone
            year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so January (0) is stored as 1 and printed as "01".
            month = calendar.get(Calendar.MONTH) + 1
            day = calendar.get(Calendar.DAY_OF_MONTH)
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            // For hour 9 and minute 7, timeString is "09:07"; dateString pads month and day to two
            // digits the same way, but not the year.
            dateString = String.format("%d/%02d/%02d", year, month, day)
            timeString = String.format("%02d:%02d", hour, minute)
        }
    }

    /**
     * Enumerates dialog states, with None meaning no dialog is open.
     */
    enum class DialogType {
        None,
        OriginStationPicker,
        DestinationStationPicker,
        StationDataError,
        DateTimePicker,
        TimePicker,
        DeleteHistory
    }
}
