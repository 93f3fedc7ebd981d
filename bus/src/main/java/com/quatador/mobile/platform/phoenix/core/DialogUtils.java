/*
 * Builds the library's small dialogs on plain Dialog objects with its own layouts. setupDialog and
 * setupTwoButtonDialog fill an existing dialog with text and click handlers. The show methods
 * create, fill and show a dialog in one step, and each skips a screen that is already finishing.
 * Every show method ends in setupDialog, so all one-button dialogs share its layout and ids.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The library's one-button message dialog. */
public final class DialogUtils {
    private DialogUtils() {}

    public static void setupDialog(Dialog dialog, String message, String buttonText, View.OnClickListener listener) {
        // The title bar must be removed before setContentView, because Android refuses a window
        // feature once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.phoenix_dialog);
        ((TextView) dialog.findViewById(IdResources.phoenix_dialog_message)).setText(message);
        Button button = dialog.findViewById(IdResources.phoenix_dialog_button);
        button.setText(buttonText);
        button.setOnClickListener(listener);
    }

    public static Dialog createProgressDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only a spinner, with no message or button; the caller shows and dismisses it.
        dialog.setContentView(new ProgressBar(context));
        return dialog;
    }

    /** A dialog with a title, a message and two buttons (positive, then negative). */
    public static void setupTwoButtonDialog(Dialog dialog, String title, CharSequence message, String positiveText,
                                            View.OnClickListener positive, String negativeText, View.OnClickListener negative) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.phoenix_two_button_dialog);
        ((TextView) dialog.findViewById(IdResources.phoenix_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(IdResources.phoenix_dialog_message)).setText(message);
        // The positive button reuses the one-button layout's button id, so the two-button layout
        // must declare that id too.
        Button positiveButton = dialog.findViewById(IdResources.phoenix_dialog_button);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(positive);
        Button negativeButton = dialog.findViewById(IdResources.phoenix_dialog_negative_button);
        negativeButton.setText(negativeText);
        negativeButton.setOnClickListener(negative);
    }

    public static void showAlertDialog(Activity activity, String message) {
        showErrorDialog(activity, message);
    }

    public static void showErrorDialog(Activity activity, String message) {
        // A finishing screen's window may already be going away, so no dialog is shown then.
        if (activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        setupDialog(dialog, message, activity.getString(StringResources.phoenix_dialog_button), v -> dialog.dismiss());
        dialog.show();
    }

    /** A message with an OK button, which ends the screen too when finish is set. */
    public static void showMessage(Activity activity, String message, boolean finish) {
        if (activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        // The dialog is dismissed first, so it is gone before the screen finishes when finish is
        // set.
        setupDialog(dialog, message, activity.getString(StringResources.phoenix_dialog_button), v -> {
            dialog.dismiss();
            if (finish) {
                activity.finish();
            }
        });
        dialog.show();
    }

    /** Tells the user that the account needs support's help. */
    public static void showSupport(Activity activity) {
        showMessage(activity, activity.getString(StringResources.supportMessage), false);
    }

    /** Tells the user that the device cannot lock (no lock screen service). */
    public static void showUnsupportedDialog(Activity activity) {
        showErrorDialog(activity, activity.getString(StringResources.lockUnsupported));
    }

    /** A message under a title, with an OK button. */
    public static void showDialog(Activity activity, String title, String message) {
        if (activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        // The one-button layout has no title view, so the title goes above the message after a
        // blank line: title A and message B show as A, a blank line, then B.
        setupDialog(dialog, title + "\n\n" + message, activity.getString(StringResources.phoenix_dialog_button), v -> dialog.dismiss());
        dialog.show();
    }
}
