/*
 * Routes the SDK's log lines to the Android log. Only the debug calls check
 * YI13NImpl.sEnableConsoleLogging, read on each call, so switching it applies at once.
 */
package com.yahoo.uda.yi13n.impl;

import android.util.Log;

/** The analytics SDK's log: errors and warnings always, debug lines with console logging on. */
public final class Logger {
    private Logger() {}

    public static void d(String tag, String msg) {
        if (YI13NImpl.sEnableConsoleLogging) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (YI13NImpl.sEnableConsoleLogging) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Warnings and errors are written whatever that flag says.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
