package com.yahoo.mobile.client.share.crashmanager;

/** Set by the app through {@link YCrashManager#setCallback}; the crash manager only keeps it. */
public interface YCrashManagerCallback {
}
