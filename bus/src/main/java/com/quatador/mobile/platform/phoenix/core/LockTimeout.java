/*
 * Maps each lock-timeout option in the security settings to its length in milliseconds and back.
 * fromId turns a picked option's view id into its constant, and fromMillis turns a stored length
 * back into one. Neither lookup fails: anything unmatched gives ONE_MINUTE.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** How long the app may stay in the background before the app lock asks again; each with its option in the security settings. */
public enum LockTimeout {
    IMMEDIATELY(R.id.phoenix_timeout_immediately, 0L),
    ONE_MINUTE(R.id.phoenix_timeout_one_minute, 60_000L),
    FIVE_MINUTES(R.id.phoenix_timeout_five_minutes, 300_000L),
    ONE_HOUR(R.id.phoenix_timeout_one_hour, 3_600_000L);

    private final int id;
    private final long millis;

    LockTimeout(int id, long millis) {
        this.id = id;
        this.millis = millis;
    }

    public int getId() {
        return id;
    }

    public long getMillis() {
        return millis;
    }

    /** The timeout of the option's view id; one minute for another id. */
    public static LockTimeout fromId(int id) {
        for (LockTimeout timeout : values()) {
            if (timeout.id == id) {
                return timeout;
            }
        }
        return ONE_MINUTE;
    }

    /** The timeout of that length; one minute for another length. */
    public static LockTimeout fromMillis(long millis) {
        for (LockTimeout timeout : values()) {
            // Only an exact match counts, so 120_000L is not rounded to a nearby option and gives
            // ONE_MINUTE.
            if (timeout.millis == millis) {
                return timeout;
            }
        }
        return ONE_MINUTE;
    }
}
