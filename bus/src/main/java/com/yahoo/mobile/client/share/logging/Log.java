/*
 * Gates each write to the Android log on the shared logLevel. The field is public and read on
 * every call, so a change takes effect at once.
 */
package com.yahoo.mobile.client.share.logging;

import java.util.Arrays;

/** The libraries' log: writes to the app log at or above {@link #logLevel} (android.util.Log levels). */
public final class Log {
    /**
     * The default, INFO, drops debug lines and writes warnings and errors.
     */
    public static int logLevel = android.util.Log.INFO;

    private Log() {}

    public static void d(String tag, String msg) {
        if (logLevel <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (logLevel <= android.util.Log.WARN) {
            // Arguments are appended, not formatted in: w("t", "x", 1, 2) logs "x [1, 2]".
            android.util.Log.w(tag, args.length == 0 ? msg : msg + " " + Arrays.toString(args));
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, Throwable tr) {
        e(tag, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logLevel <= android.util.Log.ERROR) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void logError(String tag, String msg) {
        e(tag, msg);
    }
}
