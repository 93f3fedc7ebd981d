/*
 * Shared base for the app's screens. On creation it applies the saved theme, colors the action bar
 * with the theme's dark color (and the status bar too on Lollipop and later), and sets up Firebase
 * Analytics. It tracks whether the screen is active through onCreate, onResume and onPause. It
 * handles two runtime permissions, location with request code 0 and storage with code 1. A grant
 * reported by onRequestPermissionsResult is only recorded, and the next onResume passes it to the
 * onPermissionGranted hook that subclasses override.
 */
package com.weltevio.bustracker.activities.base;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.dialogs.MessageDialog;
import com.weltevio.bustracker.util.CommonUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set when a grant arrives for its request code, and cleared in onResume just before the hook
     * is called.
     */
    private boolean locationGranted;
    private boolean storageGranted;

    /**
     * Boxed Boolean; isActive treats null as inactive.
     */
    private Boolean resumed;

    /**
     * Assigned in onCreate, so logPageView must not be called before then.
     */
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings appSettings = new AppSettings(this);

        appSettings.applyTheme();

        // One drawable is shared by the bar background and its stacked background.
        ColorDrawable barColor = new ColorDrawable(appSettings.getDarkColor());

        ActionBar actionBar = getSupportActionBar();

        // setDisplayOptions replaces the whole option set, so any display flag not in its argument
        // is turned off.
        if (actionBar != null) {
            // home-as-up and title display options
            actionBar.setDisplayOptions(12);

            actionBar.setBackgroundDrawable(barColor);
            actionBar.setStackedBackgroundDrawable(barColor);
        }

        // setStatusBarColor exists only from Lollipop, and the bar color is drawn only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(appSettings.getDarkColor());
        }

        // Counting the screen as active from creation lets isActive return true before the first
        // onResume.
        resumed = true;
        locationGranted = false;
        storageGranted = false;

        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes this screen, and the item still goes to the superclass
        // afterwards.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Grants are passed on here, once the screen is resumed, rather than in
        // onRequestPermissionsResult. Each flag is cleared before its hook runs, so a grant is
        // delivered once. If both were granted, location (0) is delivered before storage (1).
        if (locationGranted) {
            locationGranted = false;
            onPermissionGranted(0);
        }

        if (storageGranted) {
            storageGranted = false;
            onPermissionGranted(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Hook for subclasses, called from onResume with 0 for location or 1 for storage; it does
     * nothing by default.
     */
    protected void onPermissionGranted(int permission) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Codes 0 and 1 match the codes used by requestLocationPermission and
        // requestStoragePermission. Only the first result is checked, since each request asks for
        // one permission. A denial or an empty result array leaves the flag unchanged.
        switch (requestCode) {
        case 0:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
            }

            break;

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
            }

            break;
        }
    }

    /**
     * Records a screen view as a generic select_content event and relies on analytics having been
     * set in onCreate.
     */
    public void logPageView(String pageName) {
        Bundle params = new Bundle();

        params.putString("content_type", "page");
        params.putString("item_name", pageName);

        analytics.logEvent("select_content", params);
    }

    protected final int resolveColor(int colorId) {
        return ContextCompat.getColor(this, colorId);
    }

    /**
     * True from onCreate until onPause and again from onResume, unlike the framework's
     * isResumed(), which is false until the first onResume.
     */
    public final boolean isActive() {
        return resumed != null && resumed;
    }

    /**
     * This and the next two setters do nothing when the theme provides no action bar.
     */
    protected final void setActionBarTitleRes(int stringId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(stringId);
        }
    }

    protected final void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected final void setActionBarSubtitle(String subtitle) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * Takes longitude first, and both bounds are exclusive. For example, (120.5, 23.0) passes,
     * while a longitude of exactly 122 or a latitude of exactly 20 fails.
     */
    protected final boolean isInServiceArea(double longitude, double latitude) {
        return longitude > 118 && longitude < 122 &&
                latitude > 20 && latitude < 26;
    }

    protected final void requestLocationPermission(boolean showRationale) {
        // Nothing happens when the permission is already held.
        if (!CommonUtils.hasLocationPermission(this)) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            // When the system says an explanation is due, no request is made at all, and the
            // rationale dialog appears only if the caller asked for it. Otherwise the system
            // prompt is shown with request code 0, and its result reaches
            // onRequestPermissionsResult.
            if (shouldShow) {
                if (showRationale) {
                    CommonUtils.safeCall(
                            MessageDialog.newInstance(
                                    getString(AppResources.Strings.dialog_rationale_location_title),
                                    getString(AppResources.Strings.dialog_rationale_location_message)),
                            getSupportFragmentManager(),
                            "fragment_dialog_message");
                }
            } else {
                ActivityCompat.requestPermissions(
                        BaseActivity.this,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        0);
            }
        }
    }

    protected final void requestStoragePermission(boolean showRationale) {
        // Same flow as the location request, here for WRITE_EXTERNAL_STORAGE with request code 1.
        if (!CommonUtils.hasStoragePermission(this)) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow) {
                if (showRationale) {
                    CommonUtils.safeCall(
                            MessageDialog.newInstance(
                                    getString(AppResources.Strings.dialog_rationale_writedisk_title),
                                    getString(AppResources.Strings.dialog_rationale_writedisk_message)),
                            getSupportFragmentManager(),
                            "fragment_dialog_message");
                }
            } else {
                ActivityCompat.requestPermissions(
                        BaseActivity.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        1);
            }
        }
    }

    /**
     * Both alert dialogs are cancelable, and their only button just dismisses them.
     */
    protected final void showGooglePlayFailedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(AppResources.Strings.dialog_googleplay_faied_title)
                .setMessage(AppResources.Strings.dialog_googleplay_faied_message)
                .setPositiveButton(AppResources.Strings.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }

    protected final void showCoordinateErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(AppResources.Strings.dialog_coordinate_error_title)
                .setMessage(AppResources.Strings.dialog_coordinate_error_message)
                .setPositiveButton(AppResources.Strings.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }
}
