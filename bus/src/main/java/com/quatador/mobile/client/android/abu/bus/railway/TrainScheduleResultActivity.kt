/*
 * Shows the train schedule results for one search in a Compose screen. The search condition is
 * read from the launching intent and drives the header (station names and a formatted arrival or
 * departure time). It also supplies the arguments of the single load call in onCreate.
 * ReportProcessor exposes report and collapsed states that TrainStatusPanel observes and renders,
 * and panel taps feed back into analytics logging and navigation to TrainInfoActivity. Lifecycle
 * pauses and resumes are forwarded to the view model, and each resume also sends a screen-view
 * event.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import utils.ActivityLauncher
import utils.Analytics
import util.DensityUtil
import trainstatus.TrainStatusPanel
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tracking.TrackingEvent
import tracking.LinkParam as TrackingParam
import tracking.TrackingScreen
import theme.PisTheme
import theme.fontSize
import theme.safeAlpha
import model.TrainTimeType
import resources.ResourceStrings
import base.BaseActivity
import components.AppSpacing
import components.TrainTitle
import adconfig.AdConfig
import com.quatador.mobile.client.android.abu.bus.ads.AdsTracker
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import java.text.SimpleDateFormat

class TrainScheduleResultActivity : BaseActivity() {

    /**
     * Lazy so the intent is only read on first use, after the activity has one; it yields null
     * when the extra is absent, which the getters below absorb.
     */
    private val searchConditionLazy = lazy {
        intent.getParcelableExtra<SearchCondition>(BUNDLE_KEY_SEARCH_CONDITION)
    }
    /**
     * viewModels reuses an existing ReportProcessor across configuration changes, so this factory
     * and its lifecycle-bound AdsTracker are only built when no instance exists yet.
     */
    private val viewModelLazy = viewModels<ReportProcessor> {
        ReportProcessor.Factory(
            adsTracker = AdsTracker(this, lifecycle),
        )
    }

    /**
     * Parcelable query passed between activities; writeToParcel and createFromParcel must keep the
     * same field order and types.
     */
    class SearchCondition(
        val startStationId: String,
        val startStationName: String,
        val endStationId: String,
        val endStationName: String,
        val setTimeMillis: Long,
        val option: TrainTimeType,
    ) : Parcelable {

        /**
         * Order here is the contract with createFromParcel: four strings, one long, then the enum
         * name.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            with(out) {
                writeString(startStationId)
                writeString(startStationName)
                writeString(endStationId)
                writeString(endStationName)
                writeLong(setTimeMillis)
                // Stored by name, so createFromParcel's valueOf throws if the name no longer
                // matches a TrainTimeType constant.
                writeString(option.name)
            }
        }

        /**
         * No file descriptors are written, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Structural equality over all six fields, matching what hashCode combines.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchCondition) return false

            if (startStationId != other.startStationId) return false
            if (startStationName != other.startStationName) return false
            if (endStationId != other.endStationId) return false
            if (endStationName != other.endStationName) return false
            if (setTimeMillis != other.setTimeMillis) return false
            if (option != other.option) return false

            return true
        }

        /**
         * Folds the same six fields with the usual multiplier of 31, so equal conditions always
         * hash alike.
         */
        override fun hashCode(): Int {
            var result = startStationId.hashCode()
            result = 31 * result + startStationName.hashCode()
            result = 31 * result + endStationId.hashCode()
            result = 31 * result + endStationName.hashCode()
            result = 31 * result + setTimeMillis.hashCode()
            result = 31 * result + option.hashCode()
            return result
        }

        override fun toString(): String {
            return "TrainScheduleSearchCondition(" +
                    "startStationId=$startStationId, " +
                    "startStationName=$startStationName, " +
                    "endStationId=$endStationId, " +
                    "endStationName=$endStationName, " +
                    "setTimeMillis=$setTimeMillis, " +
                    "option=$option)"
        }

        companion object CREATOR : Parcelable.Creator<SearchCondition> {
            /**
             * Each `!!` throws if a string slot was written as null; the non-null properties
             * prevent that when writeToParcel produced the parcel.
             */
            override fun createFromParcel(parcel: Parcel): SearchCondition {
                return SearchCondition(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    TrainTimeType.valueOf(parcel.readString()!!)
                )
            }

            override fun newArray(size: Int): Array<SearchCondition?> {
                return arrayOfNulls(size)
            }
        }
    }

    private val viewModel by viewModelLazy
    /**
     * Shared page tag for both click events and the screen-view event.
     */
    private val pageType = TrackingEvent.TrainScheduleV2
    private val searchCondition by searchConditionLazy
    /**
     * These getters fall back to empty ids and names, time 0 and Arrival when the extra is
     * missing, so the screen still renders and load still runs.
     */
    private val startStationId
        get() = searchCondition?.startStationId ?: ""
    private val startStationName
        get() = searchCondition?.startStationName ?: ""
    private val endStationName
        get() = searchCondition?.endStationName ?: ""
    private val endStationId
        get() = searchCondition?.endStationId ?: ""
    private val setTimeMillis
        get() = searchCondition?.setTimeMillis ?: 0L
    private val option
        get() = searchCondition?.option ?: TrainTimeType.Arrival

    /**
     * Logs the tap that opens train details, without any extra data.
     */
    private fun logTrainStatusClick() {
        Analytics.yi13nSend("train_status_click") {
            page(pageType)
        }
    }

    /**
     * Sends the same event name as logTrainStatusClick, but only when the item at index i has a
     * non-null, non-empty SLK, which is attached as an extra.
     */
    private fun logTrainStatusDetail(i: Int) {
        viewModel.slkAt(i)?.let { item ->
            if (item.isNotEmpty()) {
                Analytics.yi13nSend("train_status_click") {
                    page(pageType)
                    extras {
                        TrackingParam.SLK to item
                    }
                }
            }
        }
    }

    /**
     * The Scaffold content lambda does not use its padding parameter, so the lint warning about
     * that is suppressed.
     */
    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            PisTheme() {
                Scaffold(topBar = {
                    Column(
                        modifier = Modifier,
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Uses the default locale and time zone; format accepts the Long as epoch
                        // millis, giving a 24-hour minute-precision string, and the 0L fallback
                        // formats as the epoch start.
                        val date = SimpleDateFormat("yyyy-MM-dd HH:mm").format(setTimeMillis)
                        // Exhaustive when expression: adding a TrainTimeType value will not
                        // compile until it gets its own header format here.
                        val type = when (option) {
                            TrainTimeType.Arrival -> stringResource(
                                ResourceStrings.arrival_time_format,
                                date
                            )

                            TrainTimeType.Departure -> stringResource(
                                ResourceStrings.departure_time_format,
                                date
                            )
                        }

                        // With a missing search condition, both names are empty and the title
                        // reads " - ".
                        TrainTitle("$startStationName - $endStationName")

                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                            modifier = Modifier
                                .background(color = MaterialTheme.colors.primary)
                                .fillMaxWidth()
                        ) {
                            // Leading spacer indents the time label from the row's start edge.
                            Spacer(modifier = Modifier.width(AppSpacing.medium()))
                            Text(
                                text = type,
                                color = safeAlpha.current.textOnPrimary(),
                                fontSize = fontSize.current.labelStyle().fontSize(),
                                lineHeight = fontSize.current.labelStyle().lineHeight(),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontWeight = FontWeight.Medium,

                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                        }
                    }
                }, content = {

                    TrainStatusPanel.Content(
                        state = viewModel.reportState().observeAsState().value
                            ?: ReportProcessor.ReportState.Initial,
                        isCollapsed = viewModel.collapsedState()
                            .observeAsState(),
                        onLoadReport = {
                            logTrainStatusDetail(it)
                        },
                        onGoToDetail = {
                            logTrainStatusClick()
                            TrainInfoActivity.start(this@TrainScheduleResultActivity, trainId = it.trainNumber())
                        }
                    )
                })
            }
        }

        // Runs on every onCreate, including recreation. Width is the screen width in dp minus 32,
        // e.g. a 360 dp screen gives 328. The current time is passed alongside the chosen search
        // time.
        viewModel.load(
            startStationId,
            endStationId,
            setTimeMillis,
            option,
            System.currentTimeMillis(),
            AdConfig.Screen.TrainScheduleResult,
            (DensityUtil.screenWidthDp(this) - 32),
            100,
        )
    }

    /**
     * Lets the view model stop its work while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        viewModel.pause()
    }

    override fun onResume() {
        super.onResume()
        // Resume passes a fresh timestamp, and the screen-view event fires on every resume, not
        // only on first display.
        viewModel.resume(System.currentTimeMillis())
        Analytics.yi13nSendScreenView(TrackingScreen.TrainScheduleV2) {
            screenPage(pageType)
        }
    }

    companion object {
        const val BUNDLE_KEY_SEARCH_CONDITION =
            "bundle_key_search_condition"

        /**
         * Builds the intent with the condition under the key that searchConditionLazy reads, then
         * hands the launch to ActivityLauncher.
         */
        fun start(context: Context, searchCondition: SearchCondition) {
            val intent = Intent(
                context,
                TrainScheduleResultActivity::class.java
            ).apply {
                putExtra(BUNDLE_KEY_SEARCH_CONDITION, searchCondition)
            }
            ActivityLauncher.launch(context, intent)
        }
    }
}
