/*
 * Answers every query as an SDK that is not started and has no severity logging, installation id
 * or session properties. Every call that would record something is accepted and does nothing. One
 * shared instance serves all callers.
 */
package com.yahoo.mobile.client.share.crashmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crash manager's link to the Embrace SDK, which no registry serves: it answers as
 * an SDK that is never started, so the crash manager never runs as its wrapper and reports through
 * its own store. It stays in the module, not in stubs/, as it takes the crash manager's
 * YCrashSeverity.
 */
final class EmbraceBridge {
    private static final EmbraceBridge INSTANCE = new EmbraceBridge();

    static EmbraceBridge getInstance() {
        return INSTANCE;
    }

    boolean isStarted() {
        return false;
    }

    boolean isSeverityLoggingSupported() {
        return false;
    }

    String getInstallationId() {
        return null;
    }

    Map<String, String> getSessionProperties() {
        // Returns a new empty map on each call, so a caller's changes to it go nowhere.
        return new HashMap<>();
    }

    void addSessionProperty(String key, String value, boolean permanent) {
    }

    void removeSessionProperty(String key) {
    }

    void setUsername(String username) {
    }

    void clearUsername() {
    }

    void addBreadcrumb(String breadcrumb) {
    }

    void logException(Throwable throwable, YCrashSeverity severity, Map<String, Object> properties) {
    }

    void logError(Throwable throwable, Map<String, Object> properties, boolean screenshot) {
    }
}
