/*
 * Shows the buses passing by a place whose name and coordinates arrive in the launching intent,
 * and draws the screen with Compose. In onCreate the extras are passed to the view model's load,
 * the view model is added as a lifecycle observer, and the UI then observes its uiState and
 * sortEnabled LiveData. Tapping a stop builds action rows and moves a remembered DialogState from
 * NoDialog to ActionDialog, then to PendingActionDialog once an action is picked, and back to
 * NoDialog when the pending action reports a result. The add button opens a fragment dialog whose
 * outcome comes back through a result listener registered in onCreate under the same request key.
 * selectedCount, set by ContentLayout, is shared by the snackbar, the message bar and the
 * permission request.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import actions.PendingAction
import actions.PendingResult
import actions.StopActionEntry
import actions.StopActionItem
import actions.StopActions
import actionsheet.ActionRow
import actionsheet.PendingStopAction
import actionsheet.StopActionDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import appbar.BusTopAppBar
import base.BaseActivity
import config.LayoutConfig
import core.AppModule
import theme.ThemeColors
import data.Stop
import dialog.DialogManager
import features.Feature
import helper.PermissionHelper
import helper.StopActionBuilder
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import layout.ContentLayout
import resources.R
import com.quatador.mobile.client.android.abu.bus.passby.DefaultSourceProvider
import theme.BusTheme
import tracking.TrackingAction
import tracking.LinkParam as TrackingParam
import tracking.TrackingScreen
import tracking.TrackingEvent as YI13NApi
import util.MessageType
import util.OnDismissListener
import util.SnackbarAnchor
import util.initAnalytics
import util.openAppSettings
import util.registerResultListener
import util.showSafely
import util.DialogHelper
import util.showMessageBar
import util.showSnackbar
import utils.showToast
import util.toArrayList
import util.yi13nSend
import util.yi13nSendScreenView

/**
 * Entry point for bus passby
 */
class PassbyActivity : BaseActivity() {
    /**
     * Reading is deferred until first use, so the values come from the intent the activity was
     * started with; a missing intent or extra gives an empty name or 0.0.
     */
    private val nameLazy = lazy { intent?.getStringExtra(EXTRA_NAME) ?: "" }
    private val lonLazy = lazy { intent?.getDoubleExtra(EXTRA_LON, 0.0) ?: 0.0 }
    private val latLazy = lazy { intent?.getDoubleExtra(EXTRA_LAT, 0.0) ?: 0.0 }
    private val lon: Double get() = lonLazy.value
    private val lat: Double get() = latLazy.value
    private val name: String get() = nameLazy.value
    private val trackingPage = YI13NApi.PassBy
    private val sourceProvider: DefaultSourceProvider by lazy { DefaultSourceProvider.get() }
    private val screenName = TrackingScreen.PassbyBuses
    /**
     * The factory receives the repository and the theme's primary colour; viewModels builds the
     * instance on first access, which is the load call in onCreate.
     */
    private val viewModel: PassbyViewModel by viewModels {
        PassbyViewModel.Factory(AppModule.repository(), ThemeColors(this).primaryColor())
    }
    private val dialogManager = DialogManager(this)
    /**
     * When the "stops added" snackbar is dismissed, the dismissal is handed to
     * dialogManager.trigger with Feature.PassBy and the source provider.
     */
    private val onDismissListener = object : OnDismissListener {
        override fun onDismiss() {
            dialogManager.trigger(this@PassbyActivity, Feature.PassBy, sourceProvider)
        }
    }
    /**
     * Each action string picked in the stop action dialog goes to trackActionItem, which drops
     * empty strings.
     */
    private val actionListener = object : StopActions.ActionListener {
        override fun onAction(actionItem: String) {
            trackActionItem(actionItem)
        }
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAnalytics(this)
        viewModel.load(lon, lat, name)
        lifecycle.addObserver(viewModel)
        setContent {
            BusTheme {
                AppScaffold()
            }
        }
        registerDialogResults()
        showPendingActions()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen from another one sends the screen
        // view again.
        yi13nSendScreenView(screenName) {
            setPage(trackingPage)
        }
    }

    @Composable
    private fun AppScaffold() {
        // The bottom bar is an empty Spacer sized by the navigation bar inset, and the Scaffold's
        // padding is passed on to BodyContent.
        Scaffold(
            topBar = { TopBar() },
            bottomBar = { Spacer(Modifier.navigationBarsPadding()) },
            content = { paddingValues ->
                BodyContent(paddingValues)
            }
        )
    }

    @Composable
    private fun TopBar() {
        BusTopAppBar(
            name, actions = {
                TopBarActions()
            }
        )
    }

    @Composable
    private fun TopBarActions() {
        IconButton(
            onClick = {
                val items = viewModel.uiState.value?.items
                if (!items.isNullOrEmpty()) {
                    val stopIds = items.map { it.stop.id }.toArrayList()
                    val dialog = AddAllStopsDialog.newInstance(stopIds, name, "dialog_action_add_all_stops")
                    showSafely(dialog, supportFragmentManager, "fragment_dialog_addall")
                } else {
                    showToast(R.string.passby_no_stops)
                }
            }
        ) {
            Icon(Icons.Default.Add, contentDescription = null)
        }
        // sortEnabled must already hold a value when this composes, because a null throws; it also
        // decides whether the sort button can be pressed.
        val adding = viewModel.sortEnabled
            .observeAsState()
            .value
            ?: throw IllegalArgumentException("Required value was null.")
        IconButton(
            onClick = {
                trackAction("passby_buses_sort", null, null)
                viewModel.toggleSort()
            },
            enabled = adding,
        ) {
            Icon(Icons.Default.List, contentDescription = null)
        }
    }

    @Composable
    private fun BodyContent(paddingValues: PaddingValues) {
        // Held with remember, so it lives only as long as this composition; recreating the
        // activity starts again at NoDialog.
        var dialogState by remember {
            mutableStateOf<DialogState>(DialogState.NoDialog)
        }
        when (val state = dialogState) {
            is DialogState.NoDialog -> {}
            is DialogState.ActionDialog ->
                StopActionDialog(state.stop, state.stopAction, actionListener) { stopAction ->
                    dialogState = if (stopAction != null) {
                        DialogState.PendingActionDialog(stopAction, state.stop)
                    } else {
                        DialogState.NoDialog
                    }
                }

            is DialogState.PendingActionDialog -> {
                PendingAction(state.pendingAction, state.stop) {
                    // The permission request is made only on API 31 and up. Every result, handled
                    // or not, closes the dialog afterwards.
                    when (it) {
                        is PendingResult.PermissionRequired -> {
                            if (Build.VERSION.SDK_INT >= 31) {
                                PermissionHelper.request(this@PassbyActivity, selectedCount, null)
                            }
                        }
                        is PendingResult.Retry -> {
                            if (it.enabled) {
                                showMessage()
                            }
                        }
                        is PendingResult.SettingsRequired -> openAppSettings()
                        else -> {}
                    }
                    dialogState = DialogState.NoDialog
                }
            }

            else -> {}
        }
        // The count reported by onSelected is kept in selectedCount for later snackbars, message
        // bars and permission requests.
        ContentLayout(
            config = LayoutConfig(),
            onSelected = {
                selectedCount = it
            }
        ) {
            PassbyContent(
                viewModel.uiState.observeAsState(),
                Modifier.fillMaxWidth(),
                onInfo = {
                    showMessageBar(
                        getString(R.string.passby_info),
                        MessageType.Info,
                        R.drawable.ic_info,
                        SnackbarAnchor(null, selectedCount)
                    )
                }
            ) { stop ->
                // Turn the stop's available actions into rows for the action dialog
                val stopAction = StopActionBuilder(this@PassbyActivity, stop).build().map { entry ->
                    when (val kind = entry.kind) {
                        is StopActionEntry.Kind.Action -> ActionRow.Action(kind.title, entry.item, kind.action)
                        is StopActionEntry.Kind.Toggle -> ActionRow.Toggle(kind.title, entry.item, kind.checked)
                        is StopActionEntry.Kind.Choice ->
                            ActionRow.Choice(kind.title, entry.item, kind.options, kind.selected)
                    }
                }.toImmutableList()
                dialogState = DialogState.ActionDialog(stopAction, stop)
            }
        }
    }

    private fun registerDialogResults() {
        // The first callback handles a delivered result: it always tracks "yes", and isSuccess is
        // compared with true, so a null counts as failure. An error dialog appears only when
        // getError returns a value. The second callback tracks "no" only when the bundle marks a
        // cancel.
        registerResultListener(supportFragmentManager, "dialog_action_add_all_stops", this, { bundle ->
            trackAddAll("yes")
            if (AddAllStopsDialog.isSuccess(bundle) == true) {
                showMessage()
            } else {
                AddAllStopsDialog.getError(bundle)?.let {
                    DialogHelper.showError(this, it)
                }
            }
        }, { bundle ->
            if (AddAllStopsDialog.isCancelled(bundle)) {
                trackAddAll("no")
            }
        })
    }

    private fun showPendingActions() {
        dialogManager.showPending()
    }

    /**
     * The snackbar uses selectedCount as its size, and its dismissal runs onDismissListener.
     */
    private fun showMessage() {
        val message = getString(R.string.passby_stops_added)
        showSnackbar(
            message,
            islands = true,
            size = selectedCount,
            action = null,
            dismissListener = onDismissListener
        )
    }

    private fun trackAction(event: String, key: String?, value: String?) {
        // Empty events are not sent. Extras are added only when both key and value are non-empty,
        // so the sort click, which passes two nulls, sends the event and page alone.
        if (TextUtils.isEmpty(event)) {
            return
        }
        yi13nSend(event) {
            setPage(trackingPage)
            if (!key.isNullOrEmpty() && !value.isNullOrEmpty()) {
                extras {
                    putCustom(key, value)
                }
            }
        }
    }

    /**
     * Called with "yes" when the add-all dialog returns a result and with "no" when it is
     * cancelled.
     */
    private fun trackAddAll(answer: String) {
        yi13nSend("passby_buses_add") {
            setPage(trackingPage)
            extras {
                putAction(TrackingAction.ADD_ALL, answer)
            }
        }
    }

    /**
     * Empty action strings are skipped; otherwise the string goes into the SLK param on the passby
     * page.
     */
    private fun trackActionItem(actionItem: String) {
        if (TextUtils.isEmpty(actionItem)) {
            return
        }
        yi13nSend("passby_buses_action") {
            setPage(trackingPage)
            extras {
                putParam(TrackingParam.SLK, actionItem)
            }
        }
    }

    /**
     * Starts at 0 until ContentLayout reports a selection, and is read at the moment each message
     * or permission request is shown.
     */
    private var selectedCount: Int = 0


    companion object {
        private const val EXTRA_NAME = "name"
        private const val EXTRA_LON = "lon"
        private const val EXTRA_LAT = "lat"

        /**
         * Builds the intent with the same keys that the lazy fields read, so callers never deal
         * with the extras directly.
         */
        fun launch(name: String, lon: Double, lat: Double, activity: Activity) {
            val intent = Intent(activity, PassbyActivity::class.java).apply {
                putExtras(createBundle(name, lon, lat))
            }
            activity.startActivity(intent)
        }

        private fun createBundle(name: String, lon: Double, lat: Double): Bundle {
            return Bundle().apply {
                putString(EXTRA_NAME, name)
                putDouble(EXTRA_LON, lon)
                putDouble(EXTRA_LAT, lat)
            }
        }
    }

    /**
     * Only one dialog can be shown at a time: ActionDialog holds the rows built for a stop,
     * PendingActionDialog holds the action the user picked, and NoDialog shows nothing.
     */
    private sealed class DialogState {
        data class ActionDialog(
            val stopAction: ImmutableList<ActionRow<StopActionItem>>,
            val stop: Stop
        ) : DialogState()

        object NoDialog : DialogState()

        data class PendingActionDialog(
            val pendingAction: PendingStopAction,
            val stop: Stop
        ) : DialogState()
    }
}
