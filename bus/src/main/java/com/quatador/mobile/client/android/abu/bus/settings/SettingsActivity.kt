/*
 * Hosts the settings screen by rendering SettingsScreen with state from SettingsViewModel and
 * routing its callbacks back into this activity. Values flow from the view model's streams into
 * Compose state, and user actions come back either as direct view model setters or as private
 * handlers that open other activities, dialogs, the browser or the system ringtone picker. The
 * ringtone choice returns through a launcher registered when the activity is built, and the
 * handler stores it in the view model. Each resume reloads settings and clears the
 * notification-pending flag, and each pause may show a pending-settings toast.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.core.utils.AccountOperationCallback
import environment.BuildType
import common.Features
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.AppLocale
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import com.quatador.mobile.client.android.abu.bus.settings.updatenotification.NotificationCenterActivity
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity
import settingsui.SettingsScreen
import tracking.TrackingEvent
import tracking.TrackingScreen
import accountinfo.AccountInfoDialog
import tutorial.TutorialConfig
import util.ActivityUtil
import utils.Analytics
import utils.Feedback as Toasts
import resources.ResourceStrings
import base.BaseActivity

/**
 * Opting in to experimental Material3 APIs is required because the composed screen uses them.
 */
@ExperimentalMaterial3Api
class SettingsActivity : BaseActivity() {

    /**
     * Created lazily on first access through a factory that receives the application, so the same
     * view model outlives configuration changes and keeps state across recreation.
     */
    private val viewModel: SettingsViewModel by viewModels {
        SettingsViewModel.Factory(application)
    }
    /**
     * Shared with onMigrateItemClicked, which calls show on it to start the migration flow from
     * this screen.
     */
    private val resultObserver = MigrationActivity.MigrationResultObserver(this, null)
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED; the picker's result is passed to onRingtonePicked.
     */
    private val ringtoneLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onRingtonePicked(it)
    }

    companion object {
        /**
         * Builds an explicit intent for this screen; callers are responsible for starting it.
         */
        fun intent(context: Context) = Intent(context, SettingsActivity::class.java)
    }

    private fun cancelDownloadDatabase() {
        viewModel.cancelDownload()
    }

    /**
     * Wired to the screen's onDownloadDatabase callback, so the locale picked in the UI decides
     * which database the view model downloads.
     */
    private fun downloadNewDatabase(appLocale: AppLocale) {
        viewModel.startDatabaseDownload(this, appLocale)
    }

    /**
     * The three account handlers below all delegate to the AccountManager instance for this
     * context and differ only in which screen they open.
     */
    private fun onAccountInfoClicked() {
        AccountManager.getInstance(this).openAccountInfo(this)
    }

    private fun onAccountKeyItemClicked() {
        AccountManager.getInstance(this).openAccountKey(this)
    }

    private fun onAccountManagementItemClicked() {
        AccountManager.getInstance(this).openAccountManagement(this)
    }

    /**
     * Configures the system picker to list only alarm sounds, to include the default entry and to
     * hide the silent option.
     */
    private fun onAlarmRingtoneItemClicked() {
        val pickTitleRingtone = getString(ResourceStrings.ringtonePickerTitle)
        val ringtoneIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, pickTitleRingtone)
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
        // Preselects the currently stored alarm sound so the picker opens with it highlighted.
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(viewModel.getAlarmRingtone().value))
        // The result is delivered to onRingtonePicked via ringtoneLauncher rather than returned
        // here.
        ringtoneLauncher.launch(ringtoneIntent)
    }

    private fun onCreditsClicked() {
        val title = getString(ResourceStrings.creditsTitle)
        val uri = getString(ResourceStrings.creditsUrl)
        // Credits open with a localized title, while the read-me page below passes an empty title.
        BrowserActivity.launchWithOptions(this, title, uri, false)
    }


    private fun onLoginItemClicked() {
        val helper = AccountManager.getInstance(this)
        val current = helper.currentAccount(this)
        // Account info opens only when there is a current account and the account list is not
        // empty. If either check fails, for example an empty list with a stale current account,
        // the user is sent to sign-in instead.
        if (current != null && helper.accounts.isNotEmpty()) {
            helper.openAccountInfo(this)
        } else {
            helper.signIn(this)
        }
    }

    private fun onMigrateItemClicked() {
        // The analytics event is sent before the migration flow is shown, so it is recorded even
        // if that flow does not complete.
        Analytics.yi13nSend("bus_login_remote") { event = TrackingEvent.Settings }
        // The tracking event, screen and message keys in TutorialConfig are passed to the observer
        // unchanged.
        resultObserver.show(
            0,
            TutorialConfig(
                TrackingEvent.Settings,
                TrackingScreen.Settings,
                null,
                "bus_remote_data_error",
                "bus_remote_error"
            )
        )
    }

    private fun onNotificationCenterClicked() {
        startActivity(Intent(this, NotificationCenterActivity::class.java))
    }

    private fun onPrivacyPolicyClicked() {
        startActivity(TermsAndPrivacyActivity.IntentBuilder().build(this, 101))
    }

    private fun onPrivacySettingsClicked() {
        // The dialog is always shown. With no signed-in account the builder gets no name, email or
        // account, and when an account exists only its non-null fields are set.
        val account = AccountManager.getInstance(this).currentAccount(this)
        val builder = AccountInfoDialog.Builder()
        if (account != null) {
            account.userName?.let {
                builder.setName(it)
            }
            account.email?.let {
                builder.setEmail(it)
            }
            builder.setAccount(account)
        }
        builder.show(this)
    }

    private fun onReadMeClicked() {
        val uri = getString(ResourceStrings.readMeUrl)
        // Uses the same browser launch as credits but passes an empty title.
        BrowserActivity.launchWithOptions(this, "", uri, false)
    }

    private fun onSendFeedbackClicked() {
        val message = getString(ResourceStrings.feedbackMessage)
        // Feedback only shows a localized message through ActivityUtil and sends nothing.
        ActivityUtil.showMessage(this, message)
    }

    private fun onTermOfServiceClicked() {
        startActivity(TermsAndPrivacyActivity.IntentBuilder().build(this, 100))
    }

    private fun onUiColorItemClicked() {
        startActivity(
            Intent(this, ColorActivity::class.java)
        )
    }

    // Stores the alarm sound chosen in the system ringtone picker
    private fun onRingtonePicked(result: ActivityResult?) {
        // Cancelling the picker yields no data, which gives a null URI and leaves the saved
        // ringtone unchanged.
        val uri = result?.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        if (uri != null) {
            viewModel.setAlarmRingtone(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per creation and reused both for the window setup below and as the buildType
        // passed to the screen.
        val buildType = Features.getBuildType()
        if (buildType == BuildType.Release) {
            // The account operation callback is attached to the window only in release builds.
            AccountOperationCallback.applyTo(window)
        }
        // Every collectAsStateWithLifecycle call collects only while the activity is at least
        // STARTED, so updates pause in the background and resume with the latest value.
        setContent {
            val accountState = viewModel.accountState.collectAsStateWithLifecycle()
            val migrationState = viewModel.migrationState.collectAsStateWithLifecycle()
            val locale = viewModel.locale.collectAsStateWithLifecycle()
            val pushEnabled = viewModel.pushEnabled.collectAsStateWithLifecycle()
            val dataSaver = viewModel.dataSaver.collectAsStateWithLifecycle()

            val themeColors = viewModel.themeColors.collectAsStateWithLifecycle()
            val loginState = viewModel.loginState.collectAsStateWithLifecycle()
            val feedbackEnabled = viewModel.feedbackEnabled.collectAsStateWithLifecycle()
            val notificationsEnabled = viewModel.notificationsEnabled.collectAsStateWithLifecycle()
            val backgroundSync = viewModel.backgroundSync.collectAsStateWithLifecycle()

            val remoteDataError = viewModel.remoteDataError.collectAsStateWithLifecycle()
            val updateAvailable = viewModel.updateAvailable.collectAsStateWithLifecycle()
            val databaseStatus = viewModel.databaseStatus.collectAsStateWithLifecycle()
            val favoritesSync = viewModel.favoritesSync.collectAsStateWithLifecycle()
            // A plain call rather than a stream, so its value is read when this content recomposes
            // and is not observed for changes.
            val loggedIn = viewModel.getLoggedIn()
            val downloadProgress = viewModel.downloadProgress.collectAsStateWithLifecycle()
            val downloadSize = viewModel.downloadSize.collectAsStateWithLifecycle()
            // notificationCount is LiveData, so it uses observeAsState, whose value stays null
            // until the first emission.
            val notificationCount = viewModel.notificationCount.observeAsState()
            val appVersionInfo = viewModel.appVersionInfo.collectAsStateWithLifecycle()
            // The app version is looked up from AccountInfoDialog whenever this content
            // recomposes.
            val version = AccountInfoDialog.appVersion(this)
            val updateStatus = viewModel.updateStatus.collectAsStateWithLifecycle()
            val loginDialog = viewModel.loginDialog.collectAsStateWithLifecycle()
            // Some lambdas carry extra rules: setLocale stores the locale before applyLocale runs
            // so the new value is applied; setDatabaseStatus reacts only to UPDATE_NOTIFICATION by
            // marking a notification pending, ignoring every other status; confirmMigration shows
            // its toast only when the view model invokes the callback, whereas onLogout shows its
            // toast right after calling onLogout.
            SettingsScreen(
                accountState = accountState,
                onAccountInfoClicked = ::onAccountInfoClicked,
                onLoginItemClicked = ::onLoginItemClicked,
                onAccountManagementClicked = ::onAccountManagementItemClicked,
                onAccountKeyClicked = ::onAccountKeyItemClicked,
                migrationState = migrationState,
                onMigrateClicked = ::onMigrateItemClicked,
                locale = locale,
                setTheme = { viewModel.setTheme(it) },
                pushEnabled = pushEnabled,
                setAutoTheme = { viewModel.setAutoTheme(it) },
                dataSaver = dataSaver,
                setCompact = { viewModel.setCompact(it) },
                themeColors = themeColors,
                setLocale = { viewModel.setLocale(it); viewModel.applyLocale() },
                onUiColorClicked = ::onUiColorItemClicked,
                loginState = loginState,
                setAccent = { viewModel.setAccent(it) },
                feedbackEnabled = feedbackEnabled,
                setTips = { viewModel.setTips(it) },
                notificationsEnabled = notificationsEnabled,
                setSize = { viewModel.setSize(it) },
                backgroundSync = backgroundSync,
                setMode = { viewModel.setMode(it) },
                onAlarmRingtoneClicked = ::onAlarmRingtoneItemClicked,
                remoteDataError = remoteDataError,
                setStyle = { viewModel.setStyle(it) },
                updateAvailable = updateAvailable,
                setLayout = { viewModel.setLayout(it) },
                databaseStatus = databaseStatus,
                setSoundEnabled = { viewModel.setSoundEnabled(it) },
                favoritesSync = favoritesSync,
                setVibrate = { viewModel.setVibrate(it) },
                loggedIn = loggedIn,
                downloadProgress = downloadProgress,
                setHaptics = { viewModel.setHaptics(it) },
                downloadSize = downloadSize,
                setAnimations = { viewModel.setAnimations(it) },
                notificationCount = notificationCount,
                appVersionInfo = appVersionInfo,
                buildType = buildType,
                confirmMigration = {
                    viewModel.confirm { Toasts.showToast(this, ResourceStrings.confirmDoneMessage) }
                },
                onLogout = {
                    viewModel.onLogout()
                    Toasts.showToast(this, ResourceStrings.logoutMessage)
                },
                setDatabaseStatus = {
                    if (it == DatabaseUpdateWorker.UpdateStatus.UPDATE_NOTIFICATION)
                        viewModel.setNotificationPending(true)
                },
                onSendFeedbackClicked = ::onSendFeedbackClicked,
                onReadMeClicked = ::onReadMeClicked,
                onNotificationCenterClicked = ::onNotificationCenterClicked,
                onTermOfServiceClicked = ::onTermOfServiceClicked,
                onPrivacyPolicyClicked = ::onPrivacyPolicyClicked,
                appVersion = version,
                onPrivacySettingsClicked = ::onPrivacySettingsClicked,
                onCreditsClicked = ::onCreditsClicked,
                updateStatus = updateStatus,
                selectItem = {
                    viewModel.selectItem(it)
                },
                refreshDatabase = { viewModel.refreshDatabase() },
                dismissDialogs = { viewModel.dismissDialogs() },
                onCheckLocationTapped = {
                    viewModel.checkRemoteData { msg ->
                        Toasts.showDebugToast(this, "hasRemoteData: $msg")
                    }
                },
                loginDialog = loginDialog,
                onDownloadDatabase = ::downloadNewDatabase,
                onCancelDownload = ::cancelDownloadDatabase
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Checked on every pause, so leaving the screen while the view model holds a pending
        // message shows the pending-settings toast.
        if (viewModel.hasPendingMessage())
            Toasts.showToast(this, ResourceStrings.pendingSettingsMessage)
    }

    override fun onResume() {
        super.onResume()
        // A screen-view event is sent on every resume, including returns from child screens such
        // as ColorActivity.
        Analytics.yi13nSendScreenView(TrackingScreen.Settings) {
            event = TrackingEvent.Settings
        }
        // Reloading on each resume picks up changes made in child screens like the color or
        // notification center screens.
        viewModel.refreshSettings()
        // Clears the pending flag that setDatabaseStatus sets for UPDATE_NOTIFICATION, so it stays
        // set only while the activity is not resumed.
        viewModel.setNotificationPending(false)
    }
}
