package com.yahoo.android.yconfig.internal;

/** What started a config fetch. */
public enum TriggerType {
    /** The SDK's set-up at the app's start; the first launch after install. */
    SETUP, SETUP_FIRST_LAUNCH,
    /** The app asked for fresh config. */
    MANUAL,
    /** A pushed "refresh now" for one user (its reference id). */
    MAIL_FORCE_REFRESH
}
