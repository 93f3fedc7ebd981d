/*
 * Draws the settings screen in Compose from many State values and callbacks: every row reads a
 * state and every tap goes to a callback from the caller, so the screen holds no settings of its
 * own. Rows with choices only call selectItem with a Dialog; the caller then exposes that Dialog
 * through loginDialog, and the closing when turns it into a yes/no question or a list of choices.
 * Picking a choice calls the matching setter and leaves closing the dialog to the caller, while
 * Cancel or a tap outside calls dismissDialogs.
 */
package settingsui

import android.app.Activity
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.AppLocale
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.FontSize
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.Option
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper.Theme
import com.quatador.mobile.client.android.abu.bus.settings.SettingsViewModel.AccountInfo
import com.quatador.mobile.client.android.abu.bus.settings.SettingsViewModel.Dialog
import com.quatador.mobile.client.android.abu.bus.settings.SettingsViewModel.Display
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.UpdateStatus
import environment.BuildType
import settings.ThemeColors.AutoUpdate
import settings.ThemeColors.EstimationStyle
import theme.BusTheme

/**
 * Offered as swatches; the saved accent is compared with each swatch's ARGB int, so an accent not
 * in this list leaves every swatch at the small size.
 */
private val accentChoices = listOf(Color(0xFFFF6F00), Color(0xFFD81B60), Color(0xFF00897B), Color(0xFF3949AB))

/**
 * The settings as one list: account, display, alarm, bus data and about items; a setting with
 * choices opens them in a dialog. A new language or font size shows at once: the screen is made
 * again in it.
 */
@Composable
fun SettingsScreen(
    accountState: State<AccountInfo?>,
    onAccountInfoClicked: () -> Unit,
    onLoginItemClicked: () -> Unit,
    onAccountManagementClicked: () -> Unit,
    onAccountKeyClicked: () -> Unit,
    migrationState: State<Boolean>,
    onMigrateClicked: () -> Unit,
    locale: State<AppLocale>,
    setTheme: (Theme) -> Unit,
    pushEnabled: State<Boolean>,
    setAutoTheme: (Boolean) -> Unit,
    dataSaver: State<Boolean>,
    setCompact: (Boolean) -> Unit,
    themeColors: State<Display>,
    setLocale: (AppLocale) -> Unit,
    onUiColorClicked: () -> Unit,
    loginState: State<Boolean>,
    setAccent: (Int) -> Unit,
    feedbackEnabled: State<Boolean>,
    setTips: (Boolean) -> Unit,
    notificationsEnabled: State<Boolean>,
    setSize: (FontSize) -> Unit,
    backgroundSync: State<Boolean>,
    setMode: (AutoUpdate) -> Unit,
    onAlarmRingtoneClicked: () -> Unit,
    remoteDataError: State<Boolean>,
    setStyle: (EstimationStyle) -> Unit,
    updateAvailable: State<Boolean>,
    setLayout: (Boolean) -> Unit,
    databaseStatus: State<Int>,
    setSoundEnabled: (Boolean) -> Unit,
    favoritesSync: State<Boolean>,
    setVibrate: (Boolean) -> Unit,
    loggedIn: Boolean,
    downloadProgress: State<Boolean>,
    setHaptics: (Boolean) -> Unit,
    downloadSize: State<Int>,
    setAnimations: (Boolean) -> Unit,
    notificationCount: State<Int?>,
    appVersionInfo: State<String>,
    buildType: BuildType,
    confirmMigration: () -> Unit,
    onLogout: () -> Unit,
    setDatabaseStatus: (UpdateStatus) -> Unit,
    onSendFeedbackClicked: () -> Unit,
    onReadMeClicked: () -> Unit,
    onNotificationCenterClicked: () -> Unit,
    onTermOfServiceClicked: () -> Unit,
    onPrivacyPolicyClicked: () -> Unit,
    appVersion: String,
    onPrivacySettingsClicked: () -> Unit,
    onCreditsClicked: () -> Unit,
    updateStatus: State<UpdateStatus?>,
    selectItem: (Dialog) -> Unit,
    refreshDatabase: () -> Unit,
    dismissDialogs: () -> Unit,
    onCheckLocationTapped: () -> Unit,
    loginDialog: State<Dialog?>,
    onDownloadDatabase: (AppLocale) -> Unit,
    onCancelDownload: () -> Unit
) {
    val display = themeColors.value
    val activity = LocalContext.current as? Activity
    // Captured once for the life of this composition: the locale and font size the screen was
    // first drawn with.
    val shown = remember { locale.value to display.fontSize }
    // Also runs on the first composition, where the pair still equals shown and nothing happens;
    // after a later change the pair differs and the activity is recreated so the screen is drawn
    // again in the new language or size. When the context is not an Activity, activity is null and
    // nothing is recreated.
    LaunchedEffect(locale.value, display.fontSize) {
        if (shown != (locale.value to display.fontSize)) activity?.recreate()
    }
    // Each non-null update status is passed to setDatabaseStatus when it changes; null is skipped.
    LaunchedEffect(updateStatus.value) { updateStatus.value?.let(setDatabaseStatus) }
    // Display options that are plain on/off toggles, each with its setter; Sound and Vibrate are
    // drawn separately in the alarm section.
    val switches = mapOf(
        Option.Compact to setCompact, Option.Tips to setTips, Option.Layout to setLayout,
        Option.Animations to setAnimations, Option.Haptics to setHaptics
    )

    BusTheme {
        Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.settings_title)) }) }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                Section(R.string.settings_section_account)
                // Signed in: the first row shows the account's name and email, with an empty title
                // while the account is still null.
                if (loginState.value) {
                    val account = accountState.value
                    Entry(account?.name ?: "", account?.email, onLoginItemClicked)
                    Entry(stringResource(R.string.settings_switch_account), null, onAccountInfoClicked)
                    Entry(stringResource(R.string.settings_account_key), null, onAccountKeyClicked)
                    Entry(stringResource(R.string.settings_manage_accounts), null, onAccountManagementClicked)
                    // Signing out asks first: this only selects Dialog.Logout, and onLogout runs
                    // from the question's OK button.
                    Entry(stringResource(R.string.settings_sign_out), null) { selectItem(Dialog.Logout) }
                } else {
                    Entry(stringResource(R.string.settings_sign_in), stringResource(R.string.settings_signed_out), onLoginItemClicked)
                }
                // Shown whether or not the user is signed in; the subtitle tells whether
                // favourites are synced or kept only on the device.
                Entry(
                    stringResource(R.string.settings_migrate),
                    stringResource(if (favoritesSync.value) R.string.settings_favorites_synced else R.string.settings_favorites_local),
                    onMigrateClicked
                )
                // Offered only while migrationState is true, and it opens a confirmation rather
                // than acting at once.
                if (migrationState.value) {
                    Entry(stringResource(R.string.settings_migrate_done), null) { selectItem(Dialog.Migration) }
                }
                // Debug builds only; the subtitle appears only after a failed check.
                if (buildType == BuildType.Debug) {
                    Entry(stringResource(R.string.settings_check_remote),
                        if (remoteDataError.value) stringResource(R.string.settings_check_remote_failed) else null, onCheckLocationTapped)
                }

                Section(R.string.settings_section_display)
                Entry(stringResource(R.string.settings_language), stringResource(localeName(locale.value))) { selectItem(Dialog.Locale) }
                Entry(stringResource(R.string.settings_theme), stringResource(themeName(display.theme))) { selectItem(Dialog.Theme) }
                // The switch is on exactly when the theme is Auto.
                SwitchEntry(stringResource(R.string.settings_auto_theme), display.theme == Theme.Auto, setAutoTheme)
                Entry(stringResource(R.string.settings_colors), null, onUiColorClicked)
                AccentEntry(display.accent, setAccent)
                Entry(stringResource(R.string.settings_font_size), stringResource(sizeName(display.fontSize))) { selectItem(Dialog.FontSize) }
                Entry(stringResource(R.string.settings_estimation_style), stringResource(styleName(display.style))) { selectItem(Dialog.Style) }
                // An option missing from display.options counts as off.
                switches.forEach { (option, set) ->
                    SwitchEntry(stringResource(optionName(option)), display.options[option] == true, set)
                }

                Section(R.string.settings_section_alarm)
                Entry(stringResource(R.string.settings_alarm_ringtone), null, onAlarmRingtoneClicked)
                SwitchEntry(stringResource(R.string.settings_option_sound), display.options[Option.Sound] == true, setSoundEnabled)
                SwitchEntry(stringResource(R.string.settings_option_vibrate), display.options[Option.Vibrate] == true, setVibrate)
                // Shown when either push or notifications are off.
                if (!pushEnabled.value || !notificationsEnabled.value) {
                    Note(stringResource(R.string.settings_notifications_off))
                }

                Section(R.string.settings_section_data)
                // A positive status fills the info text with the status, the download size and the
                // version info; zero or a negative value gives the no-data text.
                val info = if (databaseStatus.value > 0) {
                    stringResource(R.string.settings_data_info, databaseStatus.value, downloadSize.value, appVersionInfo.value)
                } else stringResource(R.string.settings_data_none)
                // A null click handler makes this row information only, with no tap action.
                Entry(stringResource(R.string.settings_section_data), info, null)
                // The waiting note is added only when data saver, Wi-Fi-only updating and
                // background sync are all on.
                val waits = dataSaver.value && display.autoUpdate == AutoUpdate.EnabledWifiOnly && backgroundSync.value
                Entry(stringResource(R.string.settings_auto_update),
                    stringResource(modeName(display.autoUpdate)) + if (waits) "\n" + stringResource(R.string.settings_update_waits) else "") {
                    selectItem(Dialog.AutoUpdate)
                }
                // While a download runs, the progress bar and Cancel button take the place of the
                // result note and the update rows, so no second download can be started from this
                // screen.
                if (downloadProgress.value) {
                    Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
                        Text(stringResource(R.string.settings_update_running))
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                        TextButton(onClick = onCancelDownload) { Text(stringResource(R.string.settings_cancel)) }
                    }
                } else {
                    // Only SUCCESS and FAILED leave a note; any other status, or null, shows none.
                    when (updateStatus.value) {
                        UpdateStatus.SUCCESS -> Note(stringResource(R.string.settings_update_done))
                        UpdateStatus.FAILED -> Note(stringResource(R.string.settings_update_failed))
                        else -> {}
                    }
                    if (updateAvailable.value) {
                        // This row and the Download row both download the data for the current
                        // locale.
                        Entry(stringResource(R.string.settings_update_available), null) { onDownloadDatabase(locale.value) }
                    }
                    Entry(stringResource(R.string.settings_update_check), null, refreshDatabase)
                    Entry(stringResource(R.string.settings_download), null) { onDownloadDatabase(locale.value) }
                }

                Section(R.string.settings_section_about)
                // The subtitle appears only when a count is known.
                Entry(stringResource(R.string.settings_notification_center),
                    notificationCount.value?.let { stringResource(R.string.settings_notification_count, it) }, onNotificationCenterClicked)
                Entry(stringResource(R.string.settings_terms), null, onTermOfServiceClicked)
                Entry(stringResource(R.string.settings_privacy_policy), null, onPrivacyPolicyClicked)
                Entry(stringResource(R.string.settings_privacy_settings), null, onPrivacySettingsClicked)
                Entry(stringResource(R.string.settings_read_me), null, onReadMeClicked)
                Entry(stringResource(R.string.settings_credits), null, onCreditsClicked)
                if (feedbackEnabled.value) {
                    Entry(stringResource(R.string.settings_feedback), null, onSendFeedbackClicked)
                }
                // Debug builds add the build type in parentheses after the version.
                Entry(stringResource(R.string.settings_version), if (buildType == BuildType.Debug) "$appVersion ($buildType)" else appVersion, null)
            }
        }

        // Drawn inside BusTheme but outside the Scaffold, so a dialog covers the whole screen;
        // null means no dialog is open.
        when (val dialog = loginDialog.value) {
            Dialog.Logout -> Question(stringResource(R.string.settings_sign_out_question), onLogout, dismissDialogs)
            Dialog.Migration -> Question(stringResource(R.string.settings_migrate_question), confirmMigration, dismissDialogs)
            // Each choice dialog lists every enum entry in declaration order, each with its label
            // resource.
            Dialog.Locale -> Choices(dialog, AppLocale.entries.map { it to localeName(it) }, setLocale, dismissDialogs)
            Dialog.Theme -> Choices(dialog, Theme.entries.map { it to themeName(it) }, setTheme, dismissDialogs)
            Dialog.FontSize -> Choices(dialog, FontSize.entries.map { it to sizeName(it) }, setSize, dismissDialogs)
            Dialog.Style -> Choices(dialog, EstimationStyle.entries.map { it to styleName(it) }, setStyle, dismissDialogs)
            Dialog.AutoUpdate -> Choices(dialog, AutoUpdate.entries.map { it to modeName(it) }, setMode, dismissDialogs)
            null -> {}
        }
    }
}

@Composable
private fun Section(@StringRes title: Int) =
    Text(stringResource(title), Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp), color = MaterialTheme.colors.primary,
        style = MaterialTheme.typography.subtitle2)

/**
 * Settings row with a title and an optional second line.
 */
@Composable
private fun Entry(title: String, subtitle: String?, onClick: (() -> Unit)?) {
    // With a null onClick the row gets no clickable modifier and ignores taps. clickable comes
    // before padding, so the padded area is part of the touch target.
    Column(Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(16.dp, 10.dp)) {
        Text(title, style = MaterialTheme.typography.body1)
        subtitle?.let { Text(it, style = MaterialTheme.typography.body2) }
    }
}

@Composable
private fun Note(text: String) = Text(text, Modifier.padding(16.dp, 4.dp), style = MaterialTheme.typography.body2)

@Composable
private fun SwitchEntry(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap anywhere on the row flips the value. The Switch reports its new value directly through
    // the same callback.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.body1)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The selected swatch is drawn at 32dp and the others at 24dp; a tap stores the colour as an ARGB
 * int.
 */
@Composable
private fun AccentEntry(accent: Int, setAccent: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.settings_accent), Modifier.weight(1f), style = MaterialTheme.typography.body1)
        accentChoices.forEach { color ->
            Box(Modifier.size(if (color.toArgb() == accent) 32.dp else 24.dp).clip(CircleShape).background(color)
                .clickable { setAccent(color.toArgb()) })
        }
    }
}

/**
 * Yes/no dialog: OK runs onConfirm, while Cancel or a tap outside runs onDismiss.
 */
@Composable
private fun Question(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    text = { Text(text) },
    confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(android.R.string.ok)) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } }
)

/**
 * Cancel is the only button; a value is picked by tapping its row, which calls onPick without
 * closing the dialog.
 */
@Composable
private fun <T> Choices(dialog: Dialog, choices: List<Pair<T, Int>>, onPick: (T) -> Unit, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(stringResource(dialogTitle(dialog))) },
    text = {
        Column {
            choices.forEach { (value, name) ->
                Text(stringResource(name), Modifier.fillMaxWidth().clickable { onPick(value) }.padding(vertical = 12.dp))
            }
        }
    },
    confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } }
)

/**
 * Only Locale, Theme, FontSize, Style and AutoUpdate reach Choices, so else covers AutoUpdate.
 */
private fun dialogTitle(dialog: Dialog) = when (dialog) {
    Dialog.Locale -> R.string.settings_language
    Dialog.Theme -> R.string.settings_theme
    Dialog.FontSize -> R.string.settings_font_size
    Dialog.Style -> R.string.settings_estimation_style
    else -> R.string.settings_auto_update
}

/**
 * Label resources for the language rows and choices.
 */
private fun localeName(locale: AppLocale) = when (locale) {
    AppLocale.System -> R.string.settings_locale_system
    AppLocale.Chinese -> R.string.settings_locale_chinese
    AppLocale.English -> R.string.settings_locale_english
}

/**
 * Label resources for the theme rows and choices.
 */
private fun themeName(theme: Theme) = when (theme) {
    Theme.Light -> R.string.settings_theme_light
    Theme.Dark -> R.string.settings_theme_dark
    Theme.Auto -> R.string.settings_theme_auto
}

/**
 * Label resources for the font size rows and choices.
 */
private fun sizeName(size: FontSize) = when (size) {
    FontSize.Small -> R.string.settings_font_small
    FontSize.Normal -> R.string.settings_font_normal
    FontSize.Large -> R.string.settings_font_large
    FontSize.Largest -> R.string.settings_font_largest
}

/**
 * Label resources for the estimation style rows and choices.
 */
private fun styleName(style: EstimationStyle) = when (style) {
    EstimationStyle.Minutes -> R.string.settings_style_minutes
    EstimationStyle.ClockTime -> R.string.settings_style_clock
}

/**
 * Label resources for the auto-update rows and choices.
 */
private fun modeName(mode: AutoUpdate) = when (mode) {
    AutoUpdate.Enabled -> R.string.settings_update_on
    AutoUpdate.EnabledWifiOnly -> R.string.settings_update_wifi
    AutoUpdate.Disabled -> R.string.settings_update_off
}

/**
 * Any Option not listed, Vibrate among them, gets the vibrate label.
 */
private fun optionName(option: Option) = when (option) {
    Option.Compact -> R.string.settings_option_compact
    Option.Tips -> R.string.settings_option_tips
    Option.Layout -> R.string.settings_option_layout
    Option.Animations -> R.string.settings_option_animations
    Option.Haptics -> R.string.settings_option_haptics
    Option.Sound -> R.string.settings_option_sound
    else -> R.string.settings_option_vibrate
}
