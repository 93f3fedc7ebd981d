/*
 * Shows nearby bus stops under two filter dropdowns, with a stop list behind a location-permission
 * gate and an action sheet for one chosen stop. A BikeViewModel exposes loading, filter and list
 * state as LiveData, and the Compose tree observes it. One list callback opens PassbyActivity with
 * a location's name and coordinates. Another list callback builds actions from Breadcrumbs into a
 * remembered Selection, which the sheet reads and can replace. Each onResume logs a screen view,
 * then requests location in a coroutine and passes the outcome to the view model.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import appbar.BusTopAppBar
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import com.quatador.mobile.client.android.abu.bus.stopmap.StopMapActivity
import config.PermissionRequest
import dropdown.DropdownState
import dropdown.DropdownStyle
import estimation.EmbraceBridge
import permission.LocationPermissions
import permission.LocationPermissions.LocationResult
import geo.LocationUnavailableException
import helper.Breadcrumbs
import helper.PermissionHelper
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.launch
import menu.ActionEntry
import menu.PendingAction
import permission.PermissionGate
import res.ResourceStrings
import selector.PrimaryFilterSelector
import selector.SecondaryFilterSelector
import config.Features
import settings.ThemeColors
import stopaction.ActionItem
import stopaction.StopAction
import stopaction.StopActionList
import model.BusStopInfo
import theme.BusTheme
import tracking.TrackingEvent
import tracking.TrackingKey
import tracking.TrackingScreen
import util.openAppSettings
import util.setupStatusBar
import util.setupSystemBars
import util.showPermissionSnackbar
import util.yi13nSend
import util.yi13nSendScreenView
import viewmodel.BikeViewModel

class NearbyActivity : BaseActivity() {
    // Request code reported by the permission container, reused when permissions are requested again.
    private var permissionRequestCode = 0
    /**
     * Every tracking event and screen view sent from this screen uses this page, and the stop list
     * receives it as well.
     */
    private val trackingPage = TrackingEvent.NearbyStops
    /**
     * The factory reads the feature flags, the theme's estimation style and the placeholder string
     * only when ViewModelProvider must create a new instance. The last lambda turns an estimation
     * into text through EmbraceBridge, and the view model decides when to pass abbreviated as
     * true.
     */
    private val viewModel: BikeViewModel by viewModels(
        factoryProducer = {
            BikeViewModel.Factory(
                Features.isEstimationNBusEnabled(),
                Features.isBackgroundScanningEnabled(),
                ThemeColors(this).estimationStyle().value(),
                getString(ResourceStrings.estimation_placeholder),
            ) { estimation, abbreviated ->
                EmbraceBridge.formatEstimation(estimation, this, abbreviated).toString()
            }
        },
    )
    /**
     * Both dropdown states are activity fields, not remembered state, so they persist across
     * recompositions of setContent but are rebuilt when the activity is recreated.
     */
    private val primaryDropdownState = DropdownState(DropdownStyle.Simple(true))
    private val secondaryDropdownState = DropdownState(DropdownStyle.Simple(false))

    private val actionListener = object : StopActionList.Listener {
        override fun onActionSelected(actionItem: String) {
            // An empty action string returns without sending any tracking event.
            if (TextUtils.isEmpty(actionItem)) {
                return
            }
            yi13nSend("nearby_stops_action") {
                setPage(trackingPage)
                extras {
                    put(TrackingKey.SLK, actionItem)
                }
            }
        }
    }

    /**
     * This is what the action sheet displays. Empty shows nothing, and StopActions pairs a stop
     * with its prepared entries. Code in this class only assigns Empty and StopActions; any other
     * value, including StopPendingAction, comes back through the sheet's last callback.
     */
    sealed class Selection {
        object Empty : Selection()
        data class StopActions(val stop: BusStopInfo, val actions: ImmutableList<ActionEntry<ActionItem>>) : Selection()
        data class StopPendingAction(val pendingAction: PendingAction) : Selection()
    }

    /**
     * Each action from Breadcrumbs is mapped by its kind to the matching ActionEntry variant,
     * keeping order, title, item and value. Only Detailed also carries its detail. The when covers
     * all three kinds, so a new kind would have to be added here.
     */
    private fun forwardTrackAction(stopInfo: BusStopInfo): ImmutableList<ActionEntry<ActionItem>> {
        val breadcrumbsData = Breadcrumbs(this, stopInfo)
        return breadcrumbsData.buildActions().map {
            when (val action = it.kind) {
                is StopAction.Kind.Plain -> {
                    ActionEntry.Plain(action.title, it.item, action.value)
                }
                is StopAction.Kind.Highlighted -> {
                    ActionEntry.Highlighted(action.title, it.item, action.value)
                }
                is StopAction.Kind.Detailed -> {
                    ActionEntry.Detailed(action.title, it.item, action.detail, action.value)
                }
            }
        }.toImmutableList()
    }

    private fun registerDialogResults() {
        // Despite the method name, the only step is attaching the view model as an observer of
        // this activity's lifecycle, so it receives lifecycle events from creation onward.
        lifecycle.addObserver(viewModel)
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status bar setup runs before the content is set, and system bar setup runs after it.
        setupStatusBar()
        registerDialogResults()

        setContent {
            BusTheme {
                val context = LocalContext.current
                // Without an initial value, observeAsState yields null until each LiveData emits,
                // so every value read here may be null on first composition.
                val isLoading by viewModel.isLoading.observeAsState()
                val primaryFilter by viewModel.primaryFilter.observeAsState()
                val secondaryFilter by viewModel.secondaryFilter.observeAsState()
                val isPrimaryFilterEnabled by viewModel.isPrimaryFilterEnabled.observeAsState()

                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            title = stringResource(ResourceStrings.nearby_title),
                            elevation = 0.dp,
                            actions = {
                                if (!Features.isEstimationNBusEnabled() && LocationPermissions.canShowMap(context)) {
                                    // The map button appears only when the estimation feature is
                                    // off and LocationPermissions allows a map. Both conditions
                                    // are checked again on each recomposition of the app bar.
                                    IconButton(
                                        onClick = {
                                            yi13nSend("nearby_stops_map") {
                                                setPage(trackingPage)
                                            }
                                            val intent = Intent(this@NearbyActivity, StopMapActivity::class.java)
                                            startActivity(intent)
                                        },
                                    ) {
                                        Icon(Icons.Filled.Place, contentDescription = null)
                                    }
                                }
                            },
                        )
                    },
                    content = {
                        val uiState = viewModel.uiState.observeAsState().value

                        var selection by remember {
                            // Selection survives recomposition but not activity recreation,
                            // because it uses remember rather than rememberSaveable. It starts as
                            // Empty, so no actions show until a stop is picked.
                            mutableStateOf<Selection>(
                                Selection.Empty,
                            )
                        }

                        StopActionSheet(
                            selection,
                            actionListener,
                            {
                                // The request runs only on API 31 and above, and on older versions
                                // this callback does nothing. It reads permissionRequestCode when
                                // tapped, so it uses whatever code PermissionGate last reported,
                                // or 0 before any report.
                                if (Build.VERSION.SDK_INT >= 31) {
                                    PermissionHelper.request(this@NearbyActivity, permissionRequestCode, null)
                                }
                            },
                            {
                                val message = getString(ResourceStrings.location_permission_required)
                                // The snackbar receives the same current request code, so a
                                // request started from it matches the gate's code.
                                showPermissionSnackbar(message, true, requestCode = permissionRequestCode, action = null)
                            },
                            {
                                openAppSettings()
                            },
                            {
                                // Through this callback the sheet can replace the selection, for
                                // example with Empty or a StopPendingAction.
                                selection = it
                            },
                        )

                        Column {
                            Column(
                                modifier = Modifier.background(MaterialTheme.colors.primary),
                            ) {
                                Spacer(modifier = Modifier.height(16.dp))
                                // A null enabled flag is treated as false, so the primary dropdown
                                // stays disabled until the view model first emits a value.
                                PrimaryFilterSelector(
                                    primaryFilter,
                                    primaryDropdownState,
                                    isPrimaryFilterEnabled ?: false,
                                ) {
                                    viewModel.selectPrimaryFilter(it)
                                }
                                Spacer(modifier = Modifier.height(16.dp))
                                // A secondary choice goes straight to the view model, which owns
                                // the filter state read back through secondaryFilter.
                                SecondaryFilterSelector(secondaryFilter, secondaryDropdownState) {
                                    viewModel.selectSecondaryFilter(it)
                                }
                                Spacer(modifier = Modifier.height(16.dp))
                            }
                            // The gate reports its request code into the activity field, and the
                            // sheet callbacks above read that field later.
                            PermissionGate(
                                request = PermissionRequest(),
                                onRequestCodeChanged = { permissionRequestCode = it },
                            ) {
                                // uiState and isLoading are passed as observed, including null
                                // before the first emission.
                                NearbyStopList(
                                    isLoading,
                                    uiState,
                                    trackingPage,
                                    { location ->
                                        yi13nSend("nearby_stops_select") {
                                            setPage(trackingPage)
                                        }
                                        val name = location.name
                                        val longitude = location.longitude
                                        // The arguments go in the order name, longitude, latitude,
                                        // then the activity that launches the screen.
                                        PassbyActivity.launch(name, longitude, location.latitude, this@NearbyActivity)
                                    },
                                    { stop ->
                                        val actions = forwardTrackAction(stop)
                                        selection = Selection.StopActions(stop, actions)
                                    },
                                )
                            }
                        }
                    },
                )
            }
        }

        setupSystemBars()
    }

    override fun onResume() {
        super.onResume()
        // This fires on every resume, including returns from PassbyActivity, StopMapActivity or
        // app settings, so one visit can log several screen views.
        yi13nSendScreenView(TrackingScreen.NearbyStops) {
            setPage(trackingPage)
        }
        // A new request starts on each resume. lifecycleScope cancels it only when the activity is
        // destroyed, not when it pauses.
        lifecycleScope.launch {
            val result = LocationPermissions.requestLocation(true, "nearby", applicationContext)
            // The view model is told the request finished before the outcome is checked, so this
            // call happens for every result, Denied and Disabled included.
            viewModel.onLocationRequestFinished()
            when (result) {
                is LocationResult.Denied, is LocationResult.Disabled -> Unit
                is LocationResult.Unavailable -> {
                    // Only Unavailable is reported as an error. Denied and Disabled leave the view
                    // model unchanged apart from the finished call above.
                    viewModel.showLocationError(LocationUnavailableException())
                }
                is LocationResult.Success -> {
                    viewModel.updateLocation(result.location)
                }
            }
        }
    }
}
