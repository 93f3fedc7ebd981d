/*
 * Builds the app and device part of every report and recovers a saved report's severity from its
 * file name, mirroring the naming in ReportManager.saveReport.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's description in each report, and a report's severity read from its name. */
final class SeverityParser {
    private SeverityParser() {}

    static JSONObject getAppMetadata(Application application) {
        JSONObject json = new JSONObject();
        try {
            json.put("package", application.getPackageName());
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            json.put("versionName", info.versionName);
            json.put("versionCode", info.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException | JSONException ignored) {
        }
        // Kept in a separate try block, so a failed package lookup still leaves the system and
        // device fields.
        try {
            json.put("os", "Android " + Build.VERSION.RELEASE);
            json.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("sdkVersion", YCrashManager.SDK_VERSION_NUMBER);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /** Report names are "TIME-LEVEL.json" ({@link ReportManager}). */
    static YCrashSeverity severityForReport(String reportName) {
        // Takes the text between the last dash and the last dot, so "1000-3.json" gives level 3. A
        // name without that shape throws.
        int dash = reportName.lastIndexOf('-');
        int dot = reportName.lastIndexOf('.');
        return YCrashSeverity.fromLevel(Integer.parseInt(reportName.substring(dash + 1, dot)));
    }
}
