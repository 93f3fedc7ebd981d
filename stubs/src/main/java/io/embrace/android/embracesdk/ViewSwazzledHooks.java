package io.embrace.android.embracesdk;

import android.view.View;

/**
 * Stand-in for the Embrace SDK's click instrumentation hook (the SDK is not served): the calls
 * that its build plugin weaves into click listeners do nothing.
 */
public final class ViewSwazzledHooks {
    private ViewSwazzledHooks() {}

    public static final class OnClickListener {
        private OnClickListener() {}

        public static void _preOnClick(Object listener, View view) {
        }
    }
}
