/*
 * Each action carries its delay in seconds, and next steps through them: 5, 30, 120, then ABANDON
 * with 0.
 */
package com.yahoo.android.yconfig.internal;

/** After a failed fetch: wait and retry, each time longer, until abandoning. */
public class RetryPolicy {
    public enum RetryAction {
        RETRY_SOON(5), RETRY_LATER(30), RETRY_LAST(120), ABANDON(0);

        final int delaySeconds;

        RetryAction(int delaySeconds) {
            this.delaySeconds = delaySeconds;
        }

        public RetryAction next() {
            // Math.min caps the step, so the next action after ABANDON is ABANDON; the order of
            // the constants sets the sequence.
            return values()[Math.min(ordinal() + 1, ABANDON.ordinal())];
        }
    }

    private final RetryAction action;

    public RetryPolicy(RetryAction action) {
        this.action = action;
    }

    public RetryAction getAction() {
        return action;
    }

    public int getDelaySeconds() {
        return action.delaySeconds;
    }
}
