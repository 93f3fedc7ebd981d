/*
 * Hosts a PreferenceFragment in place of the activity's content and reacts to two kinds of events.
 * Taps on the colors and alarm sound entries are routed through onPreferenceClick, and the picked
 * sound comes back through onActivityResult. Changes to stored preferences arrive through the
 * change listener only between onResume and onPause, where language and font size changes rebuild
 * the activity.
 */
package com.weltevio.bustracker.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.weltevio.bustracker.BusTrackerApp;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;

/**
 * Lets the user change the options that AppSettings reads, from res/xml/settings.xml over the
 * default shared preferences. Colors open ColorActivity, and the alarm sound is picked with the
 * system ringtone picker and kept through AppSettings.setAlarmRingtone.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Settings");

        setActionBarTitleRes(R.string.settings_title);

        // The fragment manager keeps the fragment across recreation, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences are inflated before findPreference runs; both keys must exist in
            // settings.xml, or the listener calls below would fail on a null preference.
            addPreferencesFromResource(R.xml.settings);

            // Both entries share this fragment as click listener and are told apart by key in
            // onPreferenceClick.
            findPreference("pref_app_colors").setOnPreferenceClickListener(this);
            findPreference("pref_alarm_ringtone").setOnPreferenceClickListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so changes are only handled while the
            // fragment is visible and the listener is not left attached to the shared preferences.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Any other key is taken as the alarm ringtone entry, since only these two keys get
            // this listener.
            if ("pref_app_colors".equals(preference.getKey())) {
                startActivity(new Intent(getActivity(), ColorActivity.class));
            } else {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                // The stored ringtone is passed so the picker opens with the current choice
                // marked.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Uri.parse(new AppSettings(getActivity()).getAlarmRingtone()));
                // Without a ringtone picker on the device, the tap does nothing.
                try {
                    // Request code 0 is not checked in onActivityResult; any OK result carrying a
                    // picked URI is stored as the alarm sound.
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                }
            }
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled picker, or a result whose picked URI is null, leaves the saved ringtone
            // unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    new AppSettings(getActivity()).setAlarmRingtone(uri.toString());
                }
            }
        }

        /**
         * A new language is applied to the app and to AppConfig at once; language and font size
         * show after the screen is built again.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Activity activity = getActivity();
            // For a language change, applyLocale runs first, then AppConfig.init, and recreate
            // comes last so the rebuilt screen sees both.
            if ("pref_app_locale".equals(key)) {
                ((BusTrackerApp) activity.getApplication()).applyLocale();
                AppConfig.init(activity);
                activity.recreate();
            } else if ("pref_font_size".equals(key)) {
                activity.recreate();
            }
        }
    }
}
