/*
 * Reads and writes the app's display and alarm preferences in one private SharedPreferences file,
 * storing each choice by its enum entry's name. The enum getters fall back to a default when
 * nothing is stored, and the setters apply asynchronously. wrap combines the stored language and
 * text size into a configuration context that screens are built from.
 */
package com.quatador.mobile.client.android.abu.bus.core.utils

import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * The settings screen's own settings, in the app's preferences: the app's language and text size,
 * which every screen takes in through [wrap], the day/night theme, the alarm's ringtone and the
 * display options.
 */
class SettingsHelper(context: Context) {

    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** The app's language: the device's, or one of the app's own. */
    enum class AppLocale(val tag: String) {
        System(""), Chinese("zh-TW"), English("en");

        // System has no locale of its own, so wrap takes the configuration's first locale instead.
        fun locale(): Locale? = if (this == System) null else Locale.forLanguageTag(tag)
    }

    /** The text size, as a scale of the device's. */
    enum class FontSize(val scale: Float) { Small(0.85f), Normal(1f), Large(1.15f), Largest(1.3f) }

    enum class Theme(val nightMode: Int) {
        Light(AppCompatDelegate.MODE_NIGHT_NO), Dark(AppCompatDelegate.MODE_NIGHT_YES),
        Auto(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * A switch, by its preference key: the display and alarm options that the screen shows, and
     * whether the favourites migration was confirmed.
     */
    enum class Option(val default: Boolean, val shown: Boolean = true) {
        /**
         * Each switch's preference key is its entry name, and its default is returned until the
         * user sets it.
         */
        Compact(false), Tips(true), Layout(false), Sound(true), Vibrate(true), Haptics(true), Animations(true),
        FavoritesMoved(false, shown = false)
    }

    /**
     * Stored names go through valueOf, so renaming or removing an entry makes a stored old name
     * fail to parse.
     */
    var locale: AppLocale
        get() = AppLocale.valueOf(preferences.getString(KEY_LOCALE, null) ?: AppLocale.System.name)
        set(value) = preferences.edit().putString(KEY_LOCALE, value.name).apply()

    var fontSize: FontSize
        get() = FontSize.valueOf(preferences.getString(KEY_FONT_SIZE, null) ?: FontSize.Normal.name)
        set(value) = preferences.edit().putString(KEY_FONT_SIZE, value.name).apply()

    /**
     * Defaults to Light, not Auto, when nothing is stored.
     */
    var theme: Theme
        get() = Theme.valueOf(preferences.getString(KEY_THEME, null) ?: Theme.Light.name)
        set(value) = preferences.edit().putString(KEY_THEME, value.name).apply()

    /** The alarm's sound: the URI the ringtone picker gave, else the device's alarm sound. */
    var alarmRingtone: String
        get() = preferences.getString(KEY_RINGTONE, null) ?: Settings.System.DEFAULT_ALARM_ALERT_URI.toString()
        set(value) = preferences.edit().putString(KEY_RINGTONE, value).apply()

    fun isOn(option: Option): Boolean = preferences.getBoolean(option.name, option.default)

    /**
     * The write applies in the background, and a read right after sees the new value from memory.
     */
    fun set(option: Option, on: Boolean) = preferences.edit().putBoolean(option.name, on).apply()

    companion object {
        private const val NAME = "app_settings"
        private const val KEY_LOCALE = "locale"
        private const val KEY_FONT_SIZE = "font_size"
        private const val KEY_THEME = "theme"
        private const val KEY_RINGTONE = "alarm_ringtone"

        /**
         * [base] with the app's language and text size; the language also becomes the default
         * locale, which the screens read (the bus keypad, the railway's names).
         */
        @JvmStatic
        fun wrap(base: Context): Context {
            val settings = SettingsHelper(base)
            val locale = settings.locale.locale() ?: base.resources.configuration.locales[0]
            // Sets the process-wide default locale as a side effect, so every wrap call changes it
            // for all code, not just for this context.
            Locale.setDefault(locale)
            val configuration = Configuration(base.resources.configuration)
            configuration.setLocale(locale)
            // Multiplies the device's scale instead of replacing it: a device at 1.1 with Large
            // gives about 1.265.
            configuration.fontScale = base.resources.configuration.fontScale * settings.fontSize.scale
            return base.createConfigurationContext(configuration)
        }
    }
}
