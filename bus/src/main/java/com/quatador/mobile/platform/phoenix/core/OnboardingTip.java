/*
 * Shows a text tip in a PopupWindow just below an anchor view and removes it after the given time.
 * Each instance shows at most one tip, because show first dismisses the previous one.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A tooltip under a view of the screen, for a while. */
public class OnboardingTip {
    private final Activity activity;
    private PopupWindow popup;

    public OnboardingTip(Activity activity) {
        this.activity = activity;
    }

    public void show(View anchor, String tag, CharSequence text, int durationMillis) {
        dismiss();
        // A popup needs the anchor to be attached to a window, and showing one on a finishing
        // activity would fail, so in either case the tip is skipped.
        if (activity.isFinishing() || anchor.getWindowToken() == null) {
            return;
        }
        TextView view = new TextView(activity);
        view.setTag(tag);
        view.setText(text);
        view.setPadding(24, 16, 24, 16);
        view.setBackgroundColor(0xEE37474F);
        view.setTextColor(0xFFFFFFFF);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
        // The delayed dismiss may fire after a newer show; it then removes whichever tip is
        // current.
        anchor.postDelayed(this::dismiss, durationMillis);
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
