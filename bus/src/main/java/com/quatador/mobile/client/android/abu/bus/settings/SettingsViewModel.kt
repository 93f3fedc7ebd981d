/*
 * Keeps every settings row as a StateFlow rebuilt from storage. refreshSettings() rereads all of
 * them at creation, after the migration and after sign-out. Each setter writes its value back,
 * then updateDisplay() rereads the display group and closes any open dialog. The bus data update
 * runs as unique WorkManager work. A collector started in init follows that work's latest WorkInfo
 * to drive the progress and status flows, and rereads the version, region and route count when it
 * finishes.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.AppLocale
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.FontSize
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.Option
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.Theme
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.Companion.statusFromWorkInfo
import com.quatador.mobile.platform.phoenix.core.CurrentAccount
import database.BusDatabaseHelper
import dispatcher.DispatcherProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger
import network.NetworkMonitor
import notifications.NotificationChannelType
import services.AppServices
import settings.ThemeColors
import startup.StartupInitializer
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import preferences.ThemeColors as AppColors

/**
 * The settings screen's state, each setting read from where the app keeps it ([SettingsHelper],
 * the bus data's [ThemeColors], the picked colours, the account library), and its changes written
 * back there. The bus data update is [DatabaseUpdateWorker]'s unique work, followed while it runs.
 */
class SettingsViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Ignores modelClass and always builds a SettingsViewModel, so it suits only that class.
     */
    class Factory(private val app: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(app) as T
    }

    /** The signed-in account as the screen shows it. */
    data class AccountInfo(val name: String, val email: String?)

    /** The display, data and alarm options as stored. */
    data class Display(
        val theme: Theme,
        val fontSize: FontSize,
        val style: ThemeColors.EstimationStyle,
        val autoUpdate: ThemeColors.AutoUpdate,
        val accent: Int,
        val options: Map<Option, Boolean>
    )

    /** The dialog on show: the sign-out question, the migration's, or a setting's choices. */
    enum class Dialog { Logout, Migration, Locale, Theme, FontSize, Style, AutoUpdate }

    /**
     * Theme, font size, language, ringtone and the on/off options are kept in helper; the
     * estimation style, auto-update, region and data version are kept in dataSettings.
     */
    private val helper = SettingsHelper(app)
    private val dataSettings = ThemeColors(app)
    private val workManager = WorkManager.getInstance(app)

    private val _accountState = MutableStateFlow<AccountInfo?>(null)
    val accountState: StateFlow<AccountInfo?> = _accountState
    private val _loginState = MutableStateFlow(false)
    val loginState: StateFlow<Boolean> = _loginState
    /** The favourites migration is offered to a signed-in account whose favourites have not moved yet. */
    private val _migrationState = MutableStateFlow(false)
    val migrationState: StateFlow<Boolean> = _migrationState
    private val _favoritesSync = MutableStateFlow(false)
    val favoritesSync: StateFlow<Boolean> = _favoritesSync
    /** The last check for the account's favourites failed. */
    private val _remoteDataError = MutableStateFlow(false)
    val remoteDataError: StateFlow<Boolean> = _remoteDataError

    private val _locale = MutableStateFlow(helper.locale)
    val locale: StateFlow<AppLocale> = _locale
    private val _themeColors = MutableStateFlow(readDisplay())
    val themeColors: StateFlow<Display> = _themeColors
    /**
     * Private and reached through getAlarmRingtone(); it holds what helper stored, read back after
     * each write.
     */
    private val alarmRingtone = MutableStateFlow(helper.alarmRingtone)

    /** The app may post notifications at all, and the arrival alarm's channel is on. */
    private val _pushEnabled = MutableStateFlow(true)
    val pushEnabled: StateFlow<Boolean> = _pushEnabled
    private val _notificationsEnabled = MutableStateFlow(true)
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled
    /** Not on Wi-Fi: a Wi-Fi-only update waits. */
    private val _dataSaver = MutableStateFlow(false)
    val dataSaver: StateFlow<Boolean> = _dataSaver
    /** The bus data updates itself at each start (auto-update not off). */
    private val _backgroundSync = MutableStateFlow(true)
    val backgroundSync: StateFlow<Boolean> = _backgroundSync
    /** The feedback item shows; nothing in this build turns it off. */
    val feedbackEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    private val _updateStatus = MutableStateFlow<DatabaseUpdateWorker.UpdateStatus?>(null)
    val updateStatus: StateFlow<DatabaseUpdateWorker.UpdateStatus?> = _updateStatus
    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable
    /** The bus data update runs (queued or working). */
    private val _downloadProgress = MutableStateFlow(false)
    val downloadProgress: StateFlow<Boolean> = _downloadProgress
    /** The database's data version; 0 before the first download. */
    private val _databaseStatus = MutableStateFlow(0)
    val databaseStatus: StateFlow<Int> = _databaseStatus
    /** The routes in the database. */
    private val _downloadSize = MutableStateFlow(0)
    val downloadSize: StateFlow<Int> = _downloadSize
    /** The bus data's region and when the server was last checked. */
    private val _appVersionInfo = MutableStateFlow("")
    val appVersionInfo: StateFlow<String> = _appVersionInfo

    /**
     * Holds whichever Dialog is open, any of the seven kinds; null when none is.
     */
    private val _loginDialog = MutableStateFlow<Dialog?>(null)
    val loginDialog: StateFlow<Dialog?> = _loginDialog

    /** The update notices of the notification centre, counted. */
    val notificationCount: LiveData<Int> = liveData {
        // The liveData block runs when first observed and emits once; a failed call and a missing
        // notice list both count as 0.
        emit(runCatching { AppServices.getInstance().getApi().notices().notices.orEmpty().size }.getOrDefault(0))
    }

    /**
     * Kept only in memory, false until set, and lost with the ViewModel.
     */
    private var notificationPending = false

    init {
        refreshSettings()
        // Runs for the ViewModel's lifetime; viewModelScope stops it when the ViewModel is
        // cleared.
        viewModelScope.launch {
            // Each emission is the list of WorkInfos for the unique update work; the latest is
            // used, and an empty list, before anything was queued, is skipped.
            workManager.getWorkInfosForUniqueWorkFlow(StartupInitializer.DATABASE_UPDATE_WORK).collect { infos ->
                val info = infos.lastOrNull() ?: return@collect
                // True while ENQUEUED, RUNNING or BLOCKED; SUCCEEDED, FAILED and CANCELLED end it.
                _downloadProgress.value = !info.state.isFinished
                // A null status leaves the last one shown; a notification status also marks an
                // update as available.
                info.statusFromWorkInfo()?.let {
                    _updateStatus.value = it
                    _updateAvailable.value = it == DatabaseUpdateWorker.UpdateStatus.UPDATE_NOTIFICATION
                }
                // Checked after the status, so a cancel clears it even when statusFromWorkInfo
                // returned one.
                if (info.state == WorkInfo.State.CANCELLED) _updateStatus.value = null
                // A finished run, whatever its outcome, rereads the version, region and route
                // count.
                if (info.state.isFinished) refreshDatabaseInfo()
            }
        }
    }

    /** Reads every setting again: the account, the options, the notification switches, the bus data. */
    fun refreshSettings() {
        val account = AccountManager.getInstance(app).currentAccount(app)
        // Null when no account is current, which also clears loginState below.
        _accountState.value = account?.let { AccountInfo(it.userName, it.email) }
        _loginState.value = account != null
        _favoritesSync.value = helper.isOn(Option.FavoritesMoved)
        // For example, signed in with FavoritesMoved off gives true; signing out or turning it on
        // gives false.
        _migrationState.value = account != null && !_favoritesSync.value
        _locale.value = helper.locale
        _themeColors.value = readDisplay()
        _backgroundSync.value = _themeColors.value.autoUpdate != ThemeColors.AutoUpdate.Disabled
        alarmRingtone.value = helper.alarmRingtone
        val notifications = NotificationManagerCompat.from(app)
        _pushEnabled.value = notifications.areNotificationsEnabled()
        // A missing channel counts as on; only importance NONE counts as off.
        _notificationsEnabled.value = notifications.getNotificationChannel(NotificationChannelType.ForegroundServiceChannel.channelId)
            ?.let { it.importance != NotificationManagerCompat.IMPORTANCE_NONE } ?: true
        // Read once per refresh and not followed, so a network change shows only at the next
        // refreshSettings().
        _dataSaver.value = !NetworkMonitor.get().isOnWifi()
        refreshDatabaseInfo()
    }

    private fun refreshDatabaseInfo() {
        _databaseStatus.value = dataSettings.localVersion()
        val checked = dataSettings.lastCheckTime()
        // Shows the region alone when lastCheckTime is 0; otherwise it adds a comma and the check
        // time in the device's short date and time format.
        _appVersionInfo.value = dataSettings.currentRegion().name +
                if (checked > 0) ", " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(checked)) else ""
        // The version and text above change at once. The route count comes later from a coroutine
        // on the io dispatcher, and is 0 when the query returns no row.
        viewModelScope.launch {
            _downloadSize.value = withContext(DispatcherProvider.io()) {
                BusDatabaseHelper.openDatabase(app).use { db -> db.rawQuery("SELECT COUNT(*) FROM route", null).use { if (it.moveToFirst()) it.getInt(0) else 0 } }
            }
        }
    }

    /**
     * Only options marked shown enter the map, each with its stored state; the accent is read from
     * the picked colours as an ARGB int.
     */
    private fun readDisplay() = Display(
        helper.theme, helper.fontSize, dataSettings.estimationStyle(), dataSettings.autoUpdateSetting(),
        AppColors(app).secondaryColors().value.toArgb(),
        Option.entries.filter { it.shown }.associateWith { helper.isOn(it) }
    )

    fun getLoggedIn(): Boolean = _loginState.value

    fun getAlarmRingtone(): StateFlow<String> = alarmRingtone

    fun setAlarmRingtone(uri: Uri) {
        helper.alarmRingtone = uri.toString()
        alarmRingtone.value = helper.alarmRingtone
    }

    /**
     * Only stores the choice; the locale flow and the default locale change in applyLocale(), so
     * that must follow.
     */
    fun setLocale(locale: AppLocale) {
        helper.locale = locale
    }

    /** The stored language becomes the default locale now; each screen opened from here shows it. */
    fun applyLocale() {
        // When the stored choice gives no locale, the first locale of the app's current
        // configuration is used.
        Locale.setDefault(helper.locale.locale() ?: app.resources.configuration.locales[0])
        _locale.value = helper.locale
        _loginDialog.value = null
    }

    fun setTheme(theme: Theme) {
        helper.theme = theme
        // Applies the night mode app-wide at once; AppCompat recreates started activities to show
        // it.
        AppCompatDelegate.setDefaultNightMode(theme.nightMode)
        updateDisplay()
    }

    /**
     * Off means Light, not Dark.
     */
    fun setAutoTheme(auto: Boolean) = setTheme(if (auto) Theme.Auto else Theme.Light)

    fun setSize(size: FontSize) {
        helper.fontSize = size
        updateDisplay()
    }

    fun setStyle(style: ThemeColors.EstimationStyle) {
        dataSettings.setEstimationStyle(style)
        updateDisplay()
    }

    fun setMode(mode: ThemeColors.AutoUpdate) {
        dataSettings.setAutoUpdate(mode)
        _backgroundSync.value = mode != ThemeColors.AutoUpdate.Disabled
        updateDisplay()
    }

    /** The accent colour, as ColorActivity stores it. */
    fun setAccent(argb: Int) {
        // saveColors() persists the colour, and updateDisplay() then reads the new accent back
        // through readDisplay.
        AppColors(app).apply { setSecondaryColor(argb); saveColors() }
        updateDisplay()
    }

    fun setCompact(on: Boolean) = setOption(Option.Compact, on)

    fun setTips(on: Boolean) = setOption(Option.Tips, on)

    fun setLayout(on: Boolean) = setOption(Option.Layout, on)

    fun setSoundEnabled(on: Boolean) = setOption(Option.Sound, on)

    fun setVibrate(on: Boolean) = setOption(Option.Vibrate, on)

    fun setHaptics(on: Boolean) = setOption(Option.Haptics, on)

    fun setAnimations(on: Boolean) = setOption(Option.Animations, on)

    /**
     * All seven switches go through here: store the value, reread the display, close the dialog.
     */
    private fun setOption(option: Option, on: Boolean) {
        helper.set(option, on)
        updateDisplay()
    }

    /**
     * Rebuilds the whole Display from storage rather than patching one field; clearing the dialog
     * here closes each choice dialog once a pick is made.
     */
    private fun updateDisplay() {
        _themeColors.value = readDisplay()
        _backgroundSync.value = _themeColors.value.autoUpdate != ThemeColors.AutoUpdate.Disabled
        _loginDialog.value = null
    }

    fun selectItem(dialog: Dialog) {
        _loginDialog.value = dialog
    }

    fun dismissDialogs() {
        _loginDialog.value = null
    }

    /** The migration is confirmed: the favourites count as the account's from now on. */
    fun confirm(done: () -> Unit) {
        helper.set(Option.FavoritesMoved, true)
        // Rereading sets favoritesSync true and migrationState false before the caller's callback
        // runs.
        refreshSettings()
        _loginDialog.value = null
        done()
    }

    /** Signs the app out of the current account; the account stays on the device. */
    fun onLogout() {
        // With no current account, the refresh clears accountState and loginState and withdraws
        // the migration offer.
        CurrentAccount.set(app, null)
        refreshSettings()
        _loginDialog.value = null
    }

    /** Whether favourites are stored for the account to take: a favourite stop in any group. */
    fun checkRemoteData(result: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Any failure, from opening the database to the query, is caught: the error flag goes
            // on and the callback gets false.
            val found = runCatching {
                withContext(DispatcherProvider.io()) {
                    BusDatabaseHelper.openDatabase(app).use { db ->
                        BusDatabaseHelper.getStopGroups(db, "").stopGroups.any { !it.stops.isNullOrEmpty() }
                    }
                }
            }
            // Cleared again by the next successful check.
            _remoteDataError.value = found.isFailure
            result(found.getOrDefault(false))
        }
    }

    /** Checks the data server now, the auto-update setting applying. */
    fun refreshDatabase() = runUpdate(force = false)

    /** Downloads the newest bus data now, whatever the auto-update setting. */
    fun startDatabaseDownload(activity: Activity, appLocale: AppLocale) {
        AppLogger.log("bus data download asked from ${activity.localClassName} in $appLocale")
        runUpdate(force = true)
    }

    fun cancelDownload() {
        // The init collector then sees CANCELLED: the status clears, progress ends and the data
        // info is reread.
        workManager.cancelUniqueWork(StartupInitializer.DATABASE_UPDATE_WORK)
    }

    private fun runUpdate(force: Boolean) {
        val request = OneTimeWorkRequestBuilder<DatabaseUpdateWorker>()
            .setInputData(DatabaseUpdateWorker.forceUpdateData(force))
            .build()
        // REPLACE cancels any queued or running update and queues this one under the same name, so
        // the init collector follows it too.
        workManager.enqueueUniqueWork(StartupInitializer.DATABASE_UPDATE_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    /** A bus data update waits for the user's download. */
    fun setNotificationPending(pending: Boolean) {
        // Only stored here; hasPendingMessage() reads it back.
        notificationPending = pending
    }

    fun hasPendingMessage(): Boolean = notificationPending
}
