/*
 * Sets up process-wide services when the app starts and keeps a saved language applied to the base
 * context's resources. onCreate calls AppConfig.init first, then registers Crashlytics and the
 * icon font modules, applies the saved locale, prepares the database, requests an alarm check and
 * initializes ads with the id read from AppConfig. applyLocale stores the chosen locale in
 * appLocale, and onConfigurationChanged reapplies it to each new configuration the system
 * delivers.
 */
package com.weltevio.bustracker;

import android.app.Application;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.icons.BusIconFont;
import com.weltevio.bustracker.services.AlarmService;
import com.weltevio.bustracker.util.CommonUtils;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class BusTrackerApp extends Application {

	/**
	 * Stays null until applyLocale switches to a saved language; while it is null, configuration
	 * changes are passed on untouched.
	 */
	private Locale appLocale = null;

	@Override
	public void onCreate() {
		super.onCreate();

		AppConfig.init(this);

		Fabric.with(this, new Crashlytics());

		Iconify.with(new BusIconFont()).with(new IoniconsModule()).with(new MaterialModule());

		applyLocale();

		BusDatabase.getInstance().prepareDatabase(this);

		AlarmService.requestAlarmCheck(this);

		MobileAds.initialize(getApplicationContext(), AppConfig.getAdAppId());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (appLocale != null) {
			Locale.setDefault(appLocale);
			// Works on a copy, so the newConfig object handed in by the framework is not modified.
			Configuration configuration = new Configuration(newConfig);
			CommonUtils.setAppLocale(configuration, appLocale);
			getBaseContext().getResources().updateConfiguration(configuration,
					getBaseContext().getResources().getDisplayMetrics());

			CommonUtils.logFormat("Locale : %s", new Object[]{appLocale.getDisplayLanguage()});
		}
	}

	public void applyLocale() {
		Configuration config = getBaseContext().getResources().getConfiguration();
		String settingsLang = new AppSettings(this).getAppLocale();
		Locale currentLocale = CommonUtils.getAppLocale(config);
		// Skips when the saved value is empty or already matches the current language; for
		// example, a saved "de" on a device already in German changes nothing and leaves appLocale
		// null.
		if (!"".equals(settingsLang) && !currentLocale.getLanguage().equals(settingsLang)) {

			appLocale = new Locale(settingsLang);
			Locale.setDefault(appLocale);
			CommonUtils.setAppLocale(config, appLocale);
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
