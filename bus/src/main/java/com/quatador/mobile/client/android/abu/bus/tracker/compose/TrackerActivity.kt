/*
 * Shows a Compose screen listing trackers, with a top bar, dialogs and an index selector, all
 * driven by a view model whose LiveData streams (uiState, errorState, trackers) are observed as
 * Compose state. User actions flow back into the view model, or to other activities (bus map,
 * route, migration). Most paths through onTrackerFunctionClicked end in onActionDone, which clears
 * the pending action. Data is loaded once after setContent in onCreate and again whenever the
 * migration observer reports back or a dialog flow completes. Two toggle flags live in a NavGraph:
 * the dialogs set them, onResume restores them, and they are copied into the tutorial config at
 * launch.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.quatador.mobile.client.android.abu.bus.bus.BusTrackActivity
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import actions.TrackerFunction
import appbar.BusTopAppBar
import icons.DeleteIcon
import icons.EditIcon
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.tracker.compose.DialogHandler
import kotlinx.collections.immutable.toImmutableList
import tutorial.TutorialConfig
import res.ResourceIds
import resources.ResourceStrings
import selector.IndexSelector
import stoplist.StopListContent
import model.BusStopInfo
import theme.AppTheme
import tracker.NavGraph
import tracker.TrackerModel
import utils.launchSafely
import utils.resolveResource
import utils.setTitleRes
import utils.setupWindow
import utils.showSnackbar
import utils.showToast

class TrackerActivity : BaseActivity() {

    /**
     * Written by IndexSelector and read by showMessage, so each snackbar is tagged with the index
     * the user last picked.
     */
    private var selectedIndex = 0
    /**
     * The factory only runs when no view model exists yet for this activity; an existing instance
     * is reused across configuration changes.
     */
    private val viewModel by viewModels<BikeViewModel> { BikeViewModel.Factory(10L) }
    /**
     * Created as a field so it exists before onCreate runs; its callback reloads the view model's
     * data once the migration flow reports back.
     */
    private val migrationLauncher = MigrationActivity.MigrationResultObserver(this) { viewModel.load() }
    private val trackerToggles = NavGraph()

    /**
     * Every case except Edit ends in onActionDone, and Delete calls it only after its coroutine
     * finishes; a null function just clears the pending action.
     */
    private fun onTrackerFunctionClicked(
        function: TrackerFunction?,
        model: TrackerModel
    ) {
        when (function) {
            null -> viewModel.onActionDone()
            TrackerFunction.Edit -> viewModel.edit(model)
            // Deletion runs only while the activity is at least RESUMED; if it is paused by then,
            // the action is cleared without deleting anything.
            TrackerFunction.Delete -> lifecycleScope.launchSafely {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    val id = model.busId()
                    val alias = model.alias()
                    val direction = model.position()

                    // The Result from deleteTracker picks the follow-up: success clears the
                    // action, while failure hands the throwable to onError.
                    viewModel.deleteTracker(
                        id = id,
                        alias = alias,
                        direction = direction
                    ).fold(
                        onSuccess = { viewModel.onActionDone() },
                        onFailure = { viewModel.onError(it) }
                    )
                } else {
                    viewModel.onActionDone()
                }
            }

            TrackerFunction.ShowMap -> {
                BusTrackActivity.start(this@TrackerActivity, alias = model.alias(), busId = model.busId())
                viewModel.onActionDone()
            }

            TrackerFunction.GotoRoute -> {
                val routeId = model.routeId()
                val stopId = model.stopId()
                val direction = model.direction()

                // A routeId of -1 marks a tracker with no route, so the user gets a non-error
                // snackbar instead of navigation. For example, routeId -1 shows routeNotAvailable
                // and still clears the action.
                if (routeId != -1) {
                    // Only routeId, stopId and direction come from the model; the other fields are
                    // empty strings or zeros.
                    BusStopInfo("", routeId, "", stopId, "", direction, "", 0, 0.0, 0.0).run {
                        RouteActivityV2.start(
                            this@TrackerActivity,
                            this
                        )
                    }
                } else {
                    showMessage(getString(ResourceStrings.routeNotAvailable), isError = false)
                }

                viewModel.onActionDone()
            }
        }
    }

    private fun showMessage(message: String, isError: Boolean) {
        showSnackbar(message, isError, selectedIndex = selectedIndex, action = null)
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupWindow(this)
        setTitleRes(this, ResourceStrings.trackerTitle)

        setContent {
            AppTheme {
                // The value is null until the LiveData emits, so ScreenContent and TrackerDialogs
                // must accept a null state.
                val uiState by viewModel.uiState().observeAsState()

                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            title = stringResource(ResourceStrings.trackerTitle),
                            actions = {
                                TopAppBarActions()
                            }
                        )
                    },
                    content = { paddingValues ->
                        ScreenContent(paddingValues, uiState)
                    }
                )
            }
        }
        // Called after setContent, so the observers are already in place when the first data
        // arrives.
        viewModel.load()
    }

    @Composable
    private fun TopAppBarActions() {
        // toggleEdit returns a Result; a failure only shows a toast and leaves the screen as it
        // is.
        IconButton(onClick = {
            viewModel.toggleEdit().onFailure {
                showToast(getString(ResourceStrings.actionFailed))
            }
        }) {
            Icon(EditIcon, contentDescription = null)
        }

        IconButton(onClick = {
            viewModel.deleteAll().onFailure {
                showToast(getString(ResourceStrings.actionFailed))
            }
        }) {
            Icon(DeleteIcon, contentDescription = null)
        }
    }

    @Composable
    private fun ScreenContent(paddingValues: PaddingValues, uiState: BikeViewModel.UiState?) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // List
            val error by viewModel.errorState().observeAsState()
            val trackers by viewModel.trackers().observeAsState()
            // weight(1f) lets the list fill the height left over above the index selector.
            StopListContent(
                modifier = Modifier.fillMaxWidth().weight(1f),
                trackers = trackers?.toImmutableList(),
                error = error?.let { BusEmptyView.ErrorType.from(it) },
                onRetry = { DialogHandler.showTutorial(viewModel) },
                onItemClick = {
                    viewModel.onItemClick(it)
                },
            )
            IndexSelector(onIndexChange = { selectedIndex = it })
        }
        // Dialogs
        TrackerDialogs(
            state = uiState,
            onFlagOneChange = trackerToggles::setFlagOne,
            onFlagTwoChange = trackerToggles::setFlagTwo,
            onDialogEvent = { event ->
                DialogHandler.handle(
                    this,
                    event,
                    viewModel,
                    { viewModel.dismissDialog() },
                    { success ->
                        viewModel.load()
                        // The list is reloaded whether or not the request succeeded; the failure
                        // snackbar is shown only if the activity is still RESUMED when the
                        // coroutine runs.
                        if (!success) {
                            lifecycleScope.launchSafely {
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                    showMessage(getString(ResourceStrings.requestFailed), isError = true)
                                }
                            }
                        }
                    }
                )
            },
            onFunctionClick = ::onTrackerFunctionClicked,
            onTutorial = {
                migrationLauncher.launch(
                    resolveResource(ResourceIds.trackerMigration, this),
                    TutorialConfig(
                        trackerToggles.flagOne,
                        trackerToggles.flagTwo,
                        "bus_tracking_remote_tutorial",
                        "bus_tracking_remote_data_error",
                        "bus_tracking_remote_error",
                    )
                )
            }
        )
    }

    override fun onPause() {
        super.onPause()
        // Lets the view model stop its work while the screen is hidden.
        viewModel.pause()
    }

    override fun onResume() {
        super.onResume()
        // Flags are restored before the view model resumes, so any dialog drawn afterwards sees
        // the restored values.
        trackerToggles.restore()
        viewModel.resume()
    }

    companion object {
        /**
         * The intent has no extras, because the screen gets all of its data from the view model.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, TrackerActivity::class.java)
        }
    }
}
