/*
 * Decides whether and how to ask for location permissions, then runs the request in a dedicated
 * activity. The companion checks the current grants and answers the caller at once when fine
 * location is already granted, or when only coarse is granted and the upgrade was skipped.
 * Otherwise it builds an intent and parks the caller's callback in a static field. The activity
 * reads the permission list and retry strategy from the intent extras, shows either an upgrade
 * screen or the system request, and may show one rationale dialog after a denial. Its outcomes are
 * reported through deliverResultsAndFinish, which re-reads the real grant state before calling the
 * stored callback.
 */
package com.quatador.mobile.client.android.abu.bus.location

import preferences.ReminderPreferences
import utils.ActivityLauncher
import res.ResourceStrings
import permission.LocationPermissions
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * An activity that requests permissions from the user.
 * It shows an upgrade screen before the request or a rationale after a denied request when needed.
 *
 * The result is delivered back with [PermissionActivity.PermissionCallback.onResult] function.
 */
class PermissionActivity : AppCompatActivity() {

    /**
     * Comes from the intent extra. If the extra is missing, the list is empty, and onCreate then
     * reports and finishes without asking for anything.
     */
    private val permissionList by lazy {
        (intent.getStringArrayExtra("bundle_key_permissions")?.toList() ?: emptyList()).toImmutableList()
    }
    /**
     * Assigned only in the branch of onCreate that asks for permissions. The lambdas that launch
     * it exist only in that branch.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Compose state that limits each activity instance to one rationale dialog. A second denial
     * after the rationale ends the request.
     */
    private val rationaleShown = mutableStateOf(false)
    private var rationaleDialogData = mutableStateOf<RationaleDialogData?>(null)

    companion object {
        // Callback of the pending request; cleared when the activity is destroyed, but not when it
        // is recreated for a configuration change.
        private var resultCallback: ((Map<String, Boolean>) -> Unit)? = null

        // A null intent means there is nothing to ask, and the callback has already run
        // synchronously.
        fun launch(context: Context, onResult: ((Map<String, Boolean>) -> Unit)?) {
            val intent = createLocationPermissionIntent(context = context, onResult = onResult) ?: return
            ActivityLauncher.launch(context, intent)
        }

        @VisibleForTesting
        fun createLocationPermissionIntent(context: Context, onResult: ((Map<String, Boolean>) -> Unit)?): Intent? {
            // This order sets the order of permissionList, and so the key order of the map the
            // callback later receives.
            val permissions = listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
            val permissionStates = mapOf(
                ACCESS_FINE_LOCATION to LocationPermissions.hasFineLocationPermission(context),
                ACCESS_COARSE_LOCATION to LocationPermissions.hasCoarseLocationPermission(context),
            )
            return when {
                // Fine location implies nothing is left to ask. The caller gets the current
                // states, for example {FINE: true, COARSE: true}, and no activity starts.
                permissionStates[ACCESS_FINE_LOCATION] == true -> {
                    onResult?.invoke(permissionStates)
                    null
                }

                // Only coarse is granted here, so the user is offered an upgrade to fine location
                // unless they already skipped it.
                permissionStates[ACCESS_COARSE_LOCATION] == true -> {
                    val hasSkippedUpgrade = ReminderPreferences.hasSkippedLocationUpgrade()
                    if (!hasSkippedUpgrade) {
                        PermissionCallback(
                            permissions = permissions,
                            onResult = onResult,
                            retryStrategy = EmbraceBridge.Fallback,
                        ).createUpgradeIntent(context)
                    } else {
                        onResult?.invoke(permissionStates)
                        null
                    }
                }

                else -> {
                    // Nothing is granted, so a full request is built with a rationale carrying a
                    // preference key, which onCreate and the launcher check before asking or
                    // retrying.
                    createPermissionIntent(
                        PermissionCallback(
                            permissions = permissions,
                            onResult = onResult,
                            retryStrategy = EmbraceBridge.Outcome(
                                title = context.getString(ResourceStrings.locationPermissionTitle),
                                description = context.getString(ResourceStrings.locationPermissionDescription),
                                key = "PREF_KEY_NEVER_REQUEST_LOCATION_PERMISSION_AGAIN",
                            )
                        ),
                        context,
                    )
                }
            }
        }

        @VisibleForTesting
        fun createPermissionIntent(permissions: PermissionCallback, context: Context): Intent {
            return Intent(context, PermissionActivity::class.java).apply {
                putExtra("bundle_key_permissions", permissions.permissions.toTypedArray())
                putExtra("bundle_key_retry_strategy", permissions.retryStrategy)
            }.also {
                // The callback lives in a static field, so each new intent replaces the callback
                // of any earlier pending request.
                resultCallback = permissions.onResult
            }
        }

        private fun PermissionCallback.createUpgradeIntent(context: Context): Intent {
            return Intent(context, PermissionActivity::class.java).apply {
                putExtra("bundle_key_permissions", permissions.toTypedArray())
                // No retry strategy extra is written here, so onCreate falls back to
                // EmbraceBridge.Fallback. A denial on the upgrade path therefore finishes without
                // a rationale.
                putExtra("bundle_key_upgrade_permission", true)
            }.also {
                resultCallback = onResult
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rationaleStrategy = intent.getParcelableExtra<EmbraceBridge>("bundle_key_retry_strategy") ?: EmbraceBridge.Fallback
        // Only an Outcome strategy carries a key. Fallback yields null, which skips the retry
        // check below.
        val rationaleKey = (rationaleStrategy as? EmbraceBridge.Outcome)?.key

        // The request proceeds only when there is something to ask and the key, if any, still
        // allows asking. Otherwise the caller just receives the current grant states.
        if (permissionList.isNotEmpty() && (rationaleKey.isNullOrEmpty() || canRetryWith(rationaleKey))) {
            // registerForActivityResult must be called before the activity reaches STARTED, so
            // registration happens here in onCreate and not lazily on first launch.
            permissionLauncher = registerPermissionLauncher(retryStrategy = rationaleStrategy)

            if (intent.getBooleanExtra("bundle_key_upgrade_permission", false)) {
                setContent {
                    UpgradeScreen(
                        onRequest = {
                            permissionLauncher.launch(permissionList.toTypedArray())
                        },
                        onCancel = {
                            deliverResultsAndFinish()
                        }
                    )
                }
            } else {
                // The system dialog is launched right away. The Compose content only renders the
                // rationale dialog when rationaleDialogData becomes non-null.
                permissionLauncher.launch(permissionList.toTypedArray())

                setContent {
                    RationaleDialog(
                        rationaleDialogData = rationaleDialogData,
                        onRationaleShown = { setRationaleShown(shown = true) },
                        onRetry = {
                            rationaleDialogData.value = null
                            permissionLauncher.launch(permissionList.toTypedArray())
                        },
                        onDismiss = {
                            rationaleDialogData.value = null
                            rationaleKey?.run { ReminderPreferences.dismissRequestWith(this) }
                            deliverResultsAndFinish()
                        },
                    )
                }
            }
        } else {
            deliverResultsAndFinish()
        }
    }

    /**
     * Decides what follows the system result: either one rationale dialog for the denied
     * permissions, or reporting and finishing.
     */
    private fun registerPermissionLauncher(retryStrategy: EmbraceBridge): ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionStates ->
            val deniedPermissions = permissionStates.filterValues { !it }.keys.toImmutableList()
            if (deniedPermissions.isNotEmpty()) {
                when (retryStrategy) {
                    is EmbraceBridge.Outcome -> {
                        // All three conditions must hold: the key still allows asking, the system
                        // says a rationale is worth showing for at least one denied permission,
                        // and no rationale has been shown yet by this activity.
                        if (canRetryWith(retryStrategy.key) &&
                            shouldShowAnyRationale(deniedPermissions) &&
                            !isRationaleShown()
                        ) {
                            // Setting this state makes RationaleDialog appear. Its Retry action
                            // relaunches the same full permission list, not just the denied ones.
                            rationaleDialogData.value = RationaleDialogData(
                                rationale = retryStrategy,
                                permissions = deniedPermissions,
                            )
                        } else {
                            deliverResultsAndFinish()
                        }
                    }

                    is EmbraceBridge.Fallback -> {
                        deliverResultsAndFinish()
                    }
                }
            } else {
                deliverResultsAndFinish()
            }
        }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change keeps the callback so the recreated activity can still report.
        // Any other destruction drops it.
        if (!isChangingConfigurations) {
            resultCallback = null
        }
    }

    private fun canRetryWith(key: String): Boolean {
        return ReminderPreferences.canRequestWith(key)
    }

    private fun shouldShowAnyRationale(permissions: List<String>): Boolean {
        return permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
    }

    private fun isRationaleShown() = rationaleShown.value

    private fun setRationaleShown(shown: Boolean) {
        rationaleShown.value = shown
    }

    /**
     * Ignores the launcher's map and asks checkSelfPermission for each requested permission. This
     * gives correct states even on the cancel and dismiss paths, for example {COARSE: true, FINE:
     * false} when only coarse is held. With no callback stored, the activity just finishes.
     */
    private fun deliverResultsAndFinish() {
        resultCallback?.run {
            this@PermissionActivity.permissionList
                .associateWith {
                    ContextCompat.checkSelfPermission(this@PermissionActivity, it) == PackageManager.PERMISSION_GRANTED
                }
                .also(this)
        }
        finish()
    }

    data class RationaleDialogData(
        val title: String,
        val description: String,
        val permissions: ImmutableList<String>,
        val key: String,
    ) {
        /**
         * Copies title, description and key from the strategy, so the dialog and the dismissal use
         * the same key.
         */
        constructor(rationale: EmbraceBridge.Outcome, permissions: ImmutableList<String>) :
            this(
                title = rationale.title,
                description = rationale.description,
                permissions = permissions,
                key = rationale.key,
            )
    }

    /**
     * Groups what one request needs. The permissions and strategy travel in the intent extras,
     * while onResult is kept in the companion's static field.
     */
    data class PermissionCallback(
            val permissions: List<String>,
            val onResult: ((Map<String, Boolean>) -> Unit)? = null,
            val retryStrategy: EmbraceBridge,
    )
}
