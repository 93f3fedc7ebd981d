/*
 * Builds one report's JSON from a fresh copy of the crash reporter's shared metadata. It adds the
 * app id, installation id, time, severity, exception class, message, stack trace, calling thread,
 * and the breadcrumbs as they stand at that moment.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Makes one report of a throwable: what the app was, did and threw. */
final class ReportProcessor {
    private final Application application;
    private final YCrashManagerConfig.FrozenConfig config;
    private final Breadcrumbs breadcrumbs;
    private final CrashReporter crashReporter;

    ReportProcessor(Application application, YCrashManagerConfig.FrozenConfig config, Breadcrumbs breadcrumbs, CrashReporter crashReporter) {
        this.application = application;
        this.config = config;
        this.breadcrumbs = breadcrumbs;
        this.crashReporter = crashReporter;
    }

    JSONObject makeReport(Throwable throwable, YCrashSeverity severity, long time) throws JSONException {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        JSONObject report = crashReporter.metadata();
        report.put("appId", config.appId);
        report.put("installationId", install.InstallationIdStore.get(application));
        report.put("time", time);
        report.put("severity", severity.levelName());
        report.put("exception", throwable.getClass().getName());
        // putOpt leaves out a null message.
        report.putOpt("message", throwable.getMessage());
        report.put("stackTrace", trace.toString());
        // The thread that calls this; for an uncaught exception that is the thread that crashed.
        report.put("thread", Thread.currentThread().getName());
        report.put("breadcrumbs", breadcrumbs.toString());
        return report;
    }
}
