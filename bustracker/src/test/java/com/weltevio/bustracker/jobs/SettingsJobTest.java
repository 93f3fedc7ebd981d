/*
 * Drives the real dashboard, settings and colour screens under Robolectric and checks that
 * preference changes made on one screen show up in screens built afterwards. Settings are written
 * through the preference widgets or straight into the default SharedPreferences, and each activity
 * reads them when it is set up, so every check builds a new activity after the change. Choosing
 * English also changes the JVM's default Locale and AppConfig.isChinese, state that lives outside
 * any activity. AppSettings is also exercised directly for its defaults, its fallback on
 * unreadable list values and its colour restore.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.ColorActivity;
import com.weltevio.bustracker.activities.RouteActivity;
import com.weltevio.bustracker.activities.SettingsActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings and colours: options changed on the settings screen and colours picked on the colour
 * screen, shown by the dashboard; AppSettings' defaults and list values that drive the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * JUnit applies ServerRule around every test in this class.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAndColoursChangeTheDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Robolectric records the intent button_9 starts instead of launching it, so the next line
        // builds SettingsActivity from that intent by hand.
        dashboard.findViewById(R.id.button_9).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // The preferences live in a PreferenceFragment placed in the content view; it is looked up
        // to reach single preferences by key.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) screen.findPreference("pref_dashboard_simple")).setChecked(true);

        // Colours: a preset on the colour screen, kept when it closes.
        Preference colours = screen.findPreference("pref_app_colors");
        // The click listener is invoked directly; it starts the colour screen, whose intent is
        // fetched next.
        colours.getOnPreferenceClickListener().onPreferenceClick(colours);
        Intent open = shadowOf(settings).getNextStartedActivity();
        ActivityController<ColorActivity> picker = Robolectric.buildActivity(ColorActivity.class, open).setup();
        // The green preset is chosen through its menu item, as a tap on the menu would.
        picker.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_color_green));
        // Finishing and then running pause, stop and destroy takes the picker through its whole
        // close before any colour is checked.
        picker.get().finish();
        picker.pause().stop().destroy();

        // Font size and language (each rebuilds the settings screen): huge, English instead of the
        // default Chinese.
        ((ListPreference) screen.findPreference("pref_font_size")).setValue("2");
        // Setting the font size rebuilds the settings screen, leaving the old fragment stale, so a
        // fresh SettingsActivity and fragment are taken before the locale is set.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("pref_app_locale")).setValue("1");
        // Locale value "1" switches to English, and the process default Locale changes at once.
        assertEquals("en", Locale.getDefault().getLanguage());
        assertFalse(AppConfig.isChinese());

        // Built after every change, this dashboard shows them all together.
        DashboardActivity shown = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The simple-dashboard checkbox hides the toolbar panel.
        assertEquals(View.GONE, shown.findViewById(R.id.panel_toolbar).getVisibility());
        // The green preset's dark colour reaches the status bar.
        assertEquals(Color.parseColor("#1B5E20"), shown.getWindow().getStatusBarColor());
        // With the green preset chosen, the background gradient still uses the resource back
        // colours, dark then light.
        GradientDrawable back = (GradientDrawable) shown.findViewById(R.id.linear_layout).getBackground();
        assertArrayEquals(new int[] {ContextCompat.getColor(app, R.color.app_color_back_dark),
                ContextCompat.getColor(app, R.color.app_color_back_light)}, back.getColors());
        TypedValue medium = new TypedValue();
        shown.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, medium, true);
        // Font size "2" selects the Huge text appearance in the theme.
        assertEquals(R.style.TextAppearance_BusTracker_Huge_Medium, medium.resourceId);
    }

    @Test
    public void hugeFontEnlargesTheDashboardAndTheRouteScreensStopNames() throws Exception {
        // Written before any activity exists, so the first screen built already uses the huge
        // size.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_font_size", "2").commit();
        // Huge's medium text appearance: 25sp.
        float huge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, app.getResources().getDisplayMetrics());

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // getTextSize is in pixels, hence the comparison with 25sp converted through the display
        // metrics.
        assertEquals(huge, ((TextView) dashboard.findViewById(R.id.button_search)).getTextSize(), 0.01f);
        // Route 1001, named 307, is passed by extras.
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class,
                new Intent().putExtra("routeKey", 1001).putExtra("routeName", "307")).setup().get();
        ViewGroup pager = (ViewGroup) route.findViewById(R.id.view_pager);
        // The stop rows come from a load, so the test waits until the pager has a page and that
        // page has a row.
        Await.until(() -> pager.getChildCount() > 0 && ((ViewGroup) pager.getChildAt(0)).getChildCount() > 0);
        TextView stopName = (TextView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0).findViewById(R.id.text_stopname);
        assertEquals(huge, stopName.getTextSize(), 0.01f);
    }

    @Test
    public void dashboardAndRouteScreenShowChineseByDefaultAndEnglishWhenChosen() {
        // With no locale stored, screens come up in Chinese.
        assertEquals("路線查詢", ((TextView) Robolectric.buildActivity(DashboardActivity.class).setup().get()
                .findViewById(R.id.button_search)).getText().toString());
        Intent route = new Intent().putExtra("routeKey", 1001).putExtra("routeName", "307");
        assertEquals("路線", Robolectric.buildActivity(RouteActivity.class, route).setup().get()
                .getSupportActionBar().getTitle());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("pref_app_locale")).setValue("1");
        // Each activity built after the change shows English; those built earlier aren't checked
        // again.
        assertEquals("Search routes", ((TextView) Robolectric.buildActivity(DashboardActivity.class).setup().get()
                .findViewById(R.id.button_search)).getText().toString());
        assertEquals("Route", Robolectric.buildActivity(RouteActivity.class, route).setup().get()
                .getSupportActionBar().getTitle());
    }

    @Test
    public void listValuesAreReadFromTheirTextAndFallBackToTheDefaults() {
        // AppSettings reads the preferences on each call, so this single instance sees values
        // committed later in the test.
        AppSettings settings = new AppSettings(app);
        // Defaults with nothing stored: alarm type 2, duration 30, locale zh.
        assertEquals(2, settings.getAlarmType());
        assertEquals(30, settings.getAlarmDuration());
        assertEquals("zh", settings.getAppLocale());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_alarm_type", "1")
                .putString("pref_alarm_duration", "thirty")
                .putString("pref_app_locale", "1")
                .commit();
        assertEquals(1, settings.getAlarmType());
        // The stored duration "thirty" isn't a number, so the default 30 comes back; type "1"
        // reads as 1 and locale value "1" maps to en.
        assertEquals(30, settings.getAlarmDuration());
        assertEquals("en", settings.getAppLocale());
        assertFalse(settings.isChineseLocale());
    }

    /**
     * A fixed screen size in dp gives the wheel and value bar real sizes to measure.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void colourPickerValueBarAndRestoreToTheResourceColours() {
        AppSettings settings = new AppSettings(app);
        // The dark colour's default is the app_color_primary_dark resource.
        int primaryDark = ContextCompat.getColor(app, R.color.app_color_primary_dark);
        assertEquals(primaryDark, settings.getDarkColor());
        // Both colours are overridden so the restore at the end has something to undo.
        settings.setDarkColor(Color.RED);
        settings.setTextColor(Color.BLUE);
        assertEquals(Color.RED, settings.getDarkColor());

        ActivityController<ColorActivity> picker = Robolectric.buildActivity(ColorActivity.class).setup();
        // The text colour's picker: a touch half way along the value bar under the wheel darkens
        // the blue by half.
        picker.get().findViewById(R.id.button_color_text).performClick();
        // Idling the main looper lets the dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The custom view's first child holds the wheel as its own first child, with the value bar
        // below it.
        ViewGroup wheelAndBar = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // The touch lands 45dp below the wheel's bottom, scaled by density, and at the row's
        // horizontal middle, half way along the bar.
        float barMiddle = wheelAndBar.getChildAt(0).getHeight() + 45 * app.getResources().getDisplayMetrics().density;
        wheelAndBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheelAndBar.getWidth() / 2f, barMiddle, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String text = ((TextView) picker.get().findViewById(R.id.text_colors)).getText().toString();
        // Halving blue's 255 gives 127.5, so 7F or 80 are both accepted depending on rounding; red
        // and green stay 00.
        assertTrue(text, text.contains("Text: #FF00007F") || text.contains("Text: #FF000080"));
        // Restore, then finish and pause, put both colours back to their resources, including the
        // dark colour set to red above.
        picker.get().findViewById(R.id.button_restore).performClick();
        picker.get().finish();
        picker.pause();
        assertEquals(primaryDark, settings.getDarkColor());
        assertEquals(ContextCompat.getColor(app, R.color.app_color_text), settings.getTextColor());
    }
}
