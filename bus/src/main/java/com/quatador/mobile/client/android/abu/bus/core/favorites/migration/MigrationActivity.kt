/*
 * Runs a full-screen favorites migration flow and returns its outcome to the activity that
 * launched it. A caller creates MigrationResultObserver early in its activity's life. The observer
 * registers an activity-result launcher in the caller's onCreate, and launchMigration starts this
 * activity with an intent from buildIntent. MigrationActivity attaches the view model, renders
 * MigrationScreen from its state, sends tracking on button taps and, for skip or a dismissed
 * toast, returns a status extra. MigrationContract turns that result into a Boolean that triggers
 * the observer's onMigrated callback.
 */
package com.quatador.mobile.client.android.abu.bus.core.favorites.migration

import favorites.BikeViewModel
import utils.ToastDismissCallback
import utils.showToast
import util.yi13nSend
import util.yi13nSendScreenView
import theme.ThemeColors
import resources.ResourceStrings
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import tracking.TrackingEvent
import tracking.TrackingKey
import migration.I13nPayload
import migration.MigrationScreen
import migration.MigrationViewModel
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.lang.ref.WeakReference

internal class MigrationActivity : AppCompatActivity() {

    private val viewModel: MigrationViewModel by viewModels()

    /**
     * Read from the launch intent. It is null when the extra is missing or is not an I13nPayload,
     * and that turns off every tracking call below, since trackingEvent then stays null too.
     */
    private val payload: I13nPayload? by lazy {
        intent.getParcelableExtra<Parcelable>(KEY_I13N_PAYLOAD) as? I13nPayload
    }

    private val trackingEvent: TrackingEvent? by lazy {
        payload?.getTrackingEvent()
    }

    /**
     * Passed to finishWithStatus by the banner and cancel handlers; while it is null, those
     * handlers close the screen without setting a result.
     */
    private var migrationStatus: BikeViewModel.MigrationStatus.Dismissed? = null

    private val dismissCallback = object : ToastDismissCallback {
        override fun onDismiss() {
            // Handler() uses the looper of the thread that calls onDismiss. After 300 ms the
            // screen closes and returns Completed.
            Handler().postDelayed({
                finishWithStatus(BikeViewModel.MigrationStatus.Completed)
            }, 300)
        }
    }

    // Reports the status to the caller when there is one, then closes the screen
    private fun finishWithStatus(status: BikeViewModel.MigrationStatus?) {
        // With a null status no result is set, so the caller gets RESULT_CANCELED and
        // MigrationContract.parseResult yields false.
        if (status != null) {
            val result = Intent().apply {
                putExtra(KEY_MIGRATION_STATUS, status)
            }
            setResult(RESULT_OK, result)
        }
        finish()
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations closes the screen without a transition; finishWithStatus
        // and the early exit in onCreate both go through this override.
        overridePendingTransition(0, 0)
    }

    /**
     * Not calling super keeps the system back action from closing the screen, so closing goes
     * through the screen's callbacks.
     */
    override fun onBackPressed() {
        // Back press is ignored
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only intents built by buildIntent carry ACTION_MIGRATE; any other or missing action
        // closes the activity. finish only schedules the close, so setContent below still runs.
        when (intent?.extras?.getString(KEY_ACTION)) {
            ACTION_MIGRATE -> viewModel.attach(this)
            else -> finish()
        }

        setContent {
            // Skip returns Skipped at once. Dismiss shows a toast lifted by the caller's margin (0
            // when absent) and returns Completed through dismissCallback after the toast goes
            // away. Banner and cancel end with migrationStatus, and retry keeps the screen open.
            MigrationScreen(
                uiState = viewModel.uiState.collectAsStateWithLifecycle(),
                backgroundColor = Color(ThemeColors(context = this).cardBackgroundColor),
                onSkipClick = {
                    finishWithStatus(BikeViewModel.MigrationStatus.Skipped)
                },
                onDismissClick = {
                    val migrationToast = getString(ResourceStrings.favorites_migration_button_iGot)
                    val toastMarginBottom = intent?.getIntExtra(KEY_TOAST_MARGIN_BOTTOM, 0) ?: 0

                    showToast(
                        migrationToast,
                        true,
                        marginBottom = toastMarginBottom,
                        icon = null,
                        dismissCallback = dismissCallback
                    )
                },
                onBannerActionClick = {
                    payload?.getTrackingId().let { trackingId ->
                        trackingEvent?.let { trackingEvent ->
                            if (trackingId.isNullOrEmpty().not()) {
                                // let runs even when the id is null, so the isNullOrEmpty check is
                                // what skips tracking, and orEmpty only narrows the type. The
                                // banner action uses the tracking id, while retry and cancel use
                                // the anonymous id.
                                sendTrackingAction(trackingId.orEmpty(), trackingEvent, "igot")
                            }
                        }
                    }
                    finishWithStatus(migrationStatus)
                },
                onRetryClick = {
                    payload?.getTrackingAnonId().let { trackingAnodId ->
                        trackingEvent?.let { trackingEvent ->
                            if (trackingAnodId.isNullOrEmpty().not()) {
                                // Calls attach again, as onCreate did, without closing the screen.
                                sendTrackingAction(trackingAnodId.orEmpty(), trackingEvent, "retry")
                            }
                        }
                    }
                    viewModel.attach(this@MigrationActivity)
                },
                onCancelClick = {
                    payload?.getTrackingAnonId().let { trackingAnodId ->
                        trackingEvent?.let { trackingEvent ->
                            if (trackingAnodId.isNullOrEmpty().not()) {
                                sendTrackingAction(trackingAnodId.orEmpty(), trackingEvent, "cancel")
                            }
                        }
                    }
                    finishWithStatus(migrationStatus)
                }
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // A screen view is sent on every resume, but only when both the tracking event and an
        // entity type are present.
        val trackingEvent = trackingEvent ?: return
        payload?.getEntityType()?.let { entityType ->
            yi13nSendScreenView(entityType) {
                setScreen(trackingEvent)
            }
        }
    }

    /**
     * Sends one event keyed by the given id, tagged with the screen and with the action name under
     * TrackingKey.ACTION.
     */
    private fun sendTrackingAction(trackingId: String, trackingEvent: TrackingEvent, action: String) {
        yi13nSend(trackingId) {
            setScreen(trackingEvent)
            extras {
                put(TrackingKey.ACTION, action)
            }
        }
    }

    /**
     * Links the observer's launcher to this activity: Input fields become intent extras, and the
     * result collapses to a Boolean.
     */
    private class MigrationContract : ActivityResultContract<MigrationContract.Input, Boolean>() {
        data class Input(val toastMarginBottom: Int, val i13NPayload: I13nPayload)

        override fun createIntent(context: Context, payload: Input): Intent {
            return buildIntent(context, payload.toastMarginBottom, payload.i13NPayload)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // True only for RESULT_OK with a Skipped or Completed status, so a skip also counts as
            // migrated. A result with no status gives false.
            return resultCode == RESULT_OK && isMigrated(intent)
        }
    }

    /**
     * Must be built before the activity reaches STARTED, because onCreate here calls
     * registerForActivityResult, which throws after that point. Adding it to a lifecycle already
     * in CREATED delivers onCreate immediately.
     */
    class MigrationResultObserver(activity: ComponentActivity, private val onMigrated: (() -> Unit)? = null) :
        DefaultLifecycleObserver {

        private var launcher: ActivityResultLauncher<MigrationContract.Input>? = null
        /**
         * Held weakly so the observer does not keep the activity alive; once the activity is
         * collected, launchMigration and onCreate do nothing.
         */
        private val activityRef = WeakReference(activity)

        init {
            activity.lifecycle.addObserver(this)
        }

        private fun onResult(migrated: Boolean) {
            if (migrated) {
                onMigrated?.invoke()
            }
        }

        fun launchMigration(toastMarginBottom: Int, yi13nPayload: I13nPayload) {
            val activity = activityRef.get() ?: return

            // The launch runs inside the block passed to withAccount. If launcher is null, before
            // onCreate or after onDestroy, the launch is silently skipped.
            AccountManager.getInstance(activity).withAccount(activity, {
                launcher?.launch(
                    MigrationContract.Input(
                        toastMarginBottom,
                        yi13nPayload
                    )
                )
            })
        }

        /**
         * show, launch and submit all forward unchanged to launchMigration.
         */
        fun show(toastMarginBottom: Int, yi13nPayload: I13nPayload) = launchMigration(toastMarginBottom, yi13nPayload)

        fun launch(toastMarginBottom: Int, yi13nPayload: I13nPayload) = launchMigration(toastMarginBottom, yi13nPayload)

        fun submit(toastMarginBottom: Int, yi13nPayload: I13nPayload) = launchMigration(toastMarginBottom, yi13nPayload)

        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            val activity = activityRef.get() ?: return

            launcher = activity.registerForActivityResult(MigrationContract()) {
                onResult(it)
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            // With the launcher cleared, later launchMigration calls do nothing.
            launcher = null
        }
    }

    internal companion object {
        private const val KEY_ACTION = "key.action"
        private const val ACTION_MIGRATE = "action.migrate"
        private const val KEY_I13N_PAYLOAD = "key.i13n.payload"
        private const val KEY_TOAST_MARGIN_BOTTOM = "key.toast.margin.bottom"
        private const val KEY_MIGRATION_STATUS = "migrationStatus"

        private fun buildIntent(
            context: Context,
            toastMarginBottom: Int,
            i13NPayload: I13nPayload
        ): Intent {
            return Intent(context, MigrationActivity::class.java).apply {
                putExtras(
                    Bundle().apply {
                        // KEY_ACTION set to ACTION_MIGRATE is what makes onCreate attach the view
                        // model instead of finishing.
                        putString(KEY_ACTION, ACTION_MIGRATE)
                        putParcelable(KEY_I13N_PAYLOAD, i13NPayload)
                        putInt(KEY_TOAST_MARGIN_BOTTOM, toastMarginBottom)
                    }
                )
            }
        }
        /**
         * Reads the status extra written by finishWithStatus; a missing intent, extras or status,
         * or any other status type, gives false.
         */
        private fun isMigrated(intent: Intent?): Boolean {
            return when (intent?.extras?.get(KEY_MIGRATION_STATUS)) {
                is BikeViewModel.MigrationStatus.Skipped,
                is BikeViewModel.MigrationStatus.Completed -> true

                else -> false
            }
        }
    }
}
