/*
 * Writes printf-style messages to the Android log under one fixed tag at debug, info, warning and
 * error levels, formatting each with String.format before logging.
 */
package util;

import android.util.Log;

/** The crash manager's log: printf-style messages to the app log under one tag. */
public final class Logger {
    private static final String TAG = "YCrashManager";

    private Logger() {}

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public static void exception(Throwable throwable, String format, Object... args) {
        // The throwable also goes to Log.e, so its stack trace is logged after the message.
        Log.e(TAG, String.format(format, args), throwable);
    }
}
