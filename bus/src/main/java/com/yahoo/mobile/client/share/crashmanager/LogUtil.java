/*
 * Writes the crash manager's errors to the Android log under the YCrashManager tag, formatting the
 * message with String.format first.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.util.Log;

/** Logging of the crash manager. */
final class LogUtil {
    private LogUtil() {
    }

    static final class Logger2 {
        private static final String TAG = "YCrashManager";

        private Logger2() {
        }

        /** Logs the formatted message with the throwable as an error. */
        static void e(Throwable throwable, String format, Object... args) {
            Log.e(TAG, String.format(format, args), throwable);
        }
    }
}
