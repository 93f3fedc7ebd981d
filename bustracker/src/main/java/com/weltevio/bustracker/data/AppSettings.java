/*
 * Reads and writes the app's settings through two SharedPreferences stores. The default
 * preferences file holds the user-facing options, and each of those falls back to a value from app
 * resources. A private file named "settings" holds app state such as the next update time,
 * last-used alarm values, display choices and custom colors. Several keys in the private file also
 * start with "pref_", so a key's prefix does not tell which file it lives in. Each getter reads
 * the store on every call and each setter saves with apply(), so this object caches no values.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.weltevio.bustracker.R;

import java.util.Calendar;

public class AppSettings {
	/**
	 * Used to open both preference stores, resolve resource colors and apply the theme.
	 */
	private Context context;
	private Resources res;
	
	public AppSettings(Context context) {
		this.context = context;
		this.res = context.getResources();
	}
	
	private SharedPreferences getSharedPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	/**
	 * Integer options are stored as strings, so the value is parsed here. A missing key reads as
	 * "", and any text that is not a whole number, such as "" or "1.5", yields defaultValue
	 * instead of throwing.
	 */
	private int readIntPref(String key, int defaultValue) {
		String str = this.getSharedPrefs().getString(key, "");
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * True only when getAppLocale resolves to "zh", that is, when the locale option is 0.
	 */
	public boolean isChineseLocale() {
		return this.getAppLocale().equals("zh");
	}
	
	public boolean isWarnNotificationEnabled() {
		return this.getSharedPrefs().getBoolean("pref_notification_warn", res.getBoolean(R.bool.default_notification_warn_enabled));
	}
	
	public boolean isInfoNotificationEnabled() {
		return this.getSharedPrefs().getBoolean("pref_notification_info", res.getBoolean(R.bool.default_notification_info_enabled));
	}
	
	public boolean isTestNotificationEnabled() {
		return this.getSharedPrefs().getBoolean("pref_notification_test", res.getBoolean(R.bool.default_notification_test_enabled));
	}
	
	public int getAutoUpdateMode() {
		// The auto-update option is an int read from a string, so an unparsable stored value falls
		// back to the resource default.
		return this.readIntPref("pref_enable_autoupdate", res.getInteger(R.integer.default_autoupdate_enabled));
	}
	
	public boolean isIncrementUpdateEnabled() {
		return this.getSharedPrefs().getBoolean("pref_enable_increment_update", res.getBoolean(R.bool.default_increment_update_enabled));
	}
	
	public boolean isDashboardSimple() {
		return this.getSharedPrefs().getBoolean("pref_dashboard_simple", res.getBoolean(R.bool.default_dashboard_simple));
	}
	
	/**
	 * 0 maps to "zh" and any other number maps to "en". If the stored value cannot be parsed, the
	 * resource default decides instead.
	 */
	public String getAppLocale() {
		return this.readIntPref("pref_app_locale", res.getInteger(R.integer.default_app_locale)) == 0 ? "zh" : "en";
	}
	
	public int getFontSize() {
		return this.readIntPref("pref_font_size", res.getInteger(R.integer.default_font_size));
	}
	
	public boolean isLockScreen() {
		return this.getSharedPrefs().getBoolean("pref_lock_screen", res.getBoolean(R.bool.default_lock_screen));
	}
	
	public int getAlarmType() {
		return this.readIntPref("pref_alarm_type", res.getInteger(R.integer.default_alarm_type));
	}
	
	public int getAlarmDuration() {
		return this.readIntPref("pref_alarm_duration", res.getInteger(R.integer.default_alarm_duration));
	}
	
	public boolean isAlarmSpeech() {
		return this.getSharedPrefs().getBoolean("pref_alarm_speech", res.getBoolean(R.bool.default_alarm_speech));
	}
	
	public int getFrequency() {
		return this.readIntPref("pref_frequency", res.getInteger(R.integer.default_frequency));
	}
	
	public int getRetry() {
		return this.readIntPref("pref_retry", res.getInteger(R.integer.default_retry));
	}
	
	/**
	 * Chooses the theme from the font-size option: 1 is large, 2 is huge, and 0 or any other value
	 * is normal. A theme set on a Context affects only views inflated after this call, so it must
	 * run before the content view is built.
	 */
	public void applyTheme() {
		switch (this.getFontSize()) {
		case 1:
			context.setTheme(R.style.Theme_BusTracker_Large);
			break;
		case 2:
			context.setTheme(R.style.Theme_BusTracker_Huge);
			break;
		case 0:
		default:
			context.setTheme(R.style.Theme_BusTracker_Normal);
			break;
		}
	}
	
	private SharedPreferences getSettingsPrefs() {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	/**
	 * When no update has been scheduled the stored value defaults to 0. The returned Calendar is
	 * then set to the epoch, which is earlier than any current time.
	 */
	public Calendar getNextUpdateDate() {
		Calendar date = Calendar.getInstance();
		long milliseconds = this.getSettingsPrefs().getLong("sets_next_update_date", 0);
		date.setTimeInMillis(milliseconds);
		return date;
	}
	
	public void scheduleNextUpdate() {
		Calendar nextUpdate = Calendar.getInstance();
		// Adds a random delay of 3600 to 7199 whole seconds. For example, Math.random() returning
		// 0.5 gives 1800 + 3600 = 5400 seconds, which is 90 minutes from now.
		nextUpdate.add(Calendar.SECOND, (int) (Math.random() * 3600) + 3600);
		getSettingsPrefs().edit()
			.putLong("sets_next_update_date", nextUpdate.getTimeInMillis())
			.apply();
	}
	
	/**
	 * Removing the key makes getNextUpdateDate return the epoch again.
	 */
	public void clearNextUpdateDate() {
		getSettingsPrefs().edit()
			.remove("sets_next_update_date")
			.apply();
	}
	
	/**
	 * Returns 0 when no version has been recorded.
	 */
	public int getLastUpdateVersion() {
		return getSettingsPrefs().getInt("sets_last_update_version", 0);
	}
	
	public void setLastUpdateVersion(int versionNumber) {
		getSettingsPrefs().edit()
			.putInt("sets_last_update_version", versionNumber)
			.apply();
	}
	
	/**
	 * Kept in the private file, not in the default preferences. When nothing is stored, it returns
	 * the system default alarm sound URI as a string.
	 */
	public String getAlarmRingtone() {
		return getSettingsPrefs().getString("pref_alarm_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
	}
	
	public void setAlarmRingtone(String ringtoneUri) {
		getSettingsPrefs().edit()
			.putString("pref_alarm_ringtone", ringtoneUri)
			.apply();
	}
	
	/**
	 * Returns 2 minutes until a value is saved; the get-off distance below likewise defaults to
	 * 500 meters.
	 */
	public int getLastGetOnMinutes() {
		return getSettingsPrefs().getInt("sets_last_geton_minutes", 2);
	}
	
	public void setLastGetOnMinutes(int minutes) {
		getSettingsPrefs().edit()
			.putInt("sets_last_geton_minutes", minutes)
			.apply();
	}
	
	public int getLastGetOffMeters() {
		return getSettingsPrefs().getInt("sets_last_getoff_meters", 500);
	}
	
	public void setLastGetOffMeters(int meters) {
		getSettingsPrefs().edit()
			.putInt("sets_last_getoff_meters", meters)
			.apply();
	}
	
	/**
	 * Returns "zh" until setCurrentDbLang stores a value. It is separate from getAppLocale, which
	 * reads the user option.
	 */
	public String getCurrentDbLang() {
		return getSettingsPrefs().getString("sets_current_db_lang", "zh");
	}
	
	public void setCurrentDbLang(String lang) {
		getSettingsPrefs().edit()
			.putString("sets_current_db_lang", lang)
			.apply();
	}
	
	public boolean isProvidersFilterSet() {
		return getSettingsPrefs().getBoolean("pref_providers_filter_set", false);
	}
	
	public void setProvidersFilterSet(boolean set) {
		getSettingsPrefs().edit()
			.putBoolean("pref_providers_filter_set", set)
			.apply();
	}
	
	public String getProvidersFilter() {
		return getSettingsPrefs().getString("pref_providers_filter", "");
	}
	
	public void setProvidersFilter(String filter) {
		getSettingsPrefs().edit()
			.putString("pref_providers_filter", filter)
			.apply();
	}

	public String getMetroCity() {
		return getSettingsPrefs().getString("pref_metro_city", "");
	}

	public void setMetroCity(String city) {
		getSettingsPrefs().edit()
			.putString("pref_metro_city", city)
			.apply();
	}

	/**
	 * Each city gets its own key by appending the city string, so city "abc" reads
	 * "pref_metro_update_date_abc". A result of 0 means no date has been saved for that city.
	 */
	public long getMetroUpdateDate(String city) {
		return getSettingsPrefs().getLong("pref_metro_update_date_" + city, 0);
	}

	public void setMetroUpdateDate(String city, long lastUpdateDate) {
		getSettingsPrefs().edit()
			.putLong("pref_metro_update_date_" + city, lastUpdateDate)
			.apply();
	}

	/**
	 * Uses the same per-city key suffix as the update date, with 0 returned until a type is saved.
	 */
	public int getMetroDisplayType(String city) {
		return getSettingsPrefs().getInt("pref_metro_display_type_" + city, 0);
	}

	public void setMetroDisplayType(String city, int displayType) {
		getSettingsPrefs().edit()
			.putInt("pref_metro_display_type_" + city, displayType)
			.apply();
	}

	public int getBikeDisplayType() {
		return getSettingsPrefs().getInt("pref_bike_display_type", 0);
	}

	public void setBikeDisplayType(int displayType) {
		getSettingsPrefs().edit()
			.putInt("pref_bike_display_type", displayType)
			.apply();
	}

	public int getBikeDisplayLayer() {
		return getSettingsPrefs().getInt("pref_bike_display_layer", 0);
	}

	public void setBikeDisplayLayer(int displayLayer) {
		getSettingsPrefs().edit()
			.putInt("pref_bike_display_layer", displayLayer)
			.apply();
	}

	/**
	 * Returns 0.6 until a position is saved.
	 */
	public float getBikeSplitterPosition() {
		return getSettingsPrefs().getFloat("pref_bike_splitter_position", 0.6f);
	}

	public void setBikeSplitterPosition(float position) {
		getSettingsPrefs().edit()
			.putFloat("pref_bike_splitter_position", position)
			.apply();
	}

	/**
	 * The caller supplies maxVolume, and that value is returned until a volume is saved.
	 */
	public int getSpeechVolume(int maxVolume) {
		return getSettingsPrefs().getInt("speech_volumn", maxVolume);
	}

	public void setSpeechVolume(int volume) {
		getSettingsPrefs().edit()
			.putInt("speech_volumn", volume)
			.apply();
	}

	public int getSpeechOptionsMode(int defaultMode) {
		return getSettingsPrefs().getInt("speech_options_mode", defaultMode);
	}

	public void setSpeechOptionsMode(int mode) {
		getSettingsPrefs().edit()
			.putInt("speech_options_mode", mode)
			.apply();
	}

	/**
	 * Removing the five color keys makes each color getter below fall back to its resource color.
	 */
	public void clearAppColors() {
		getSettingsPrefs().edit()
			.remove("pref_app_color_dark")
			.remove("pref_app_color_light")
			.remove("pref_app_color_back_dark")
			.remove("pref_app_color_back_light")
			.remove("pref_app_color_text")
			.apply();
	}
	
	/**
	 * Each color getter returns the saved int color. When none is saved, it returns the matching
	 * color resource resolved through ContextCompat.
	 */
	public int getDarkColor() {
		return getSettingsPrefs().getInt("pref_app_color_dark", ContextCompat.getColor(this.context, R.color.app_color_primary_dark));
	}

	public void setDarkColor(int dark) {
		getSettingsPrefs().edit()
			.putInt("pref_app_color_dark", dark)
			.apply();
	}

	public int getLightColor() {
		return getSettingsPrefs().getInt("pref_app_color_light", ContextCompat.getColor(this.context, R.color.app_color_primary));
	}

	public void setLightColor(int light) {
		getSettingsPrefs().edit()
			.putInt("pref_app_color_light", light)
			.apply();
	}

	public int getDarkBackColor() {
		return getSettingsPrefs().getInt("pref_app_color_back_dark", ContextCompat.getColor(this.context, R.color.app_color_back_dark));
	}

	public void setDarkBackColor(int darkBack) {
		getSettingsPrefs().edit()
			.putInt("pref_app_color_back_dark", darkBack)
			.apply();
	}

	public int getLightBackColor() {
		return getSettingsPrefs().getInt("pref_app_color_back_light", ContextCompat.getColor(this.context, R.color.app_color_back_light));
	}

	public void setLightBackColor(int lightBack) {
		getSettingsPrefs().edit()
			.putInt("pref_app_color_back_light", lightBack)
			.apply();
	}

	public int getTextColor() {
		return getSettingsPrefs().getInt("pref_app_color_text", ContextCompat.getColor(this.context, R.color.app_color_text));
	}

	public void setTextColor(int textColor) {
		getSettingsPrefs().edit()
			.putInt("pref_app_color_text", textColor)
			.apply();
	}
}
