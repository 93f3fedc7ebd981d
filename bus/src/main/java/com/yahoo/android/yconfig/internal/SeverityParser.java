/*
 * The inputs are fixed at construction. The ETag listener, retry policy and start time are public
 * fields that are filled in afterwards, and they stay null or 0 until then.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;

import errors.FetchError;
import network.FetchTask;

/** One config fetch as the state machine carries it from state to state. */
public class SeverityParser {
    /** Hears how the fetch ended: success (new config or 304) or error, and then completion. */
    public interface Callback {
        void onSuccess();

        void onError(FetchError error);

        void onComplete();
    }

    /** Hears the ETag the fetch ended with. */
    public interface EtagListener {
        void onEtag(String etag);
    }

    public final Context context;
    public final FetchTask fetchTask;
    public final TriggerType trigger;
    /**
     * May be null; ConfigManager.refresh passes none.
     */
    public final Callback callback;
    /**
     * Set by ConfigManager.fetch right after construction.
     */
    public EtagListener etagListener;
    public RetryPolicy retryPolicy;
    public long startTime;

    public SeverityParser(Context context, FetchTask fetchTask, TriggerType trigger, Callback callback) {
        this.context = context;
        this.fetchTask = fetchTask;
        this.trigger = trigger;
        this.callback = callback;
    }
}
