package com.quatador.mobile.platform.phoenix.core;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/** The library's one-button message dialog. */
public final class DialogUtils {
    private DialogUtils() {}

    public static void setupDialog(Dialog dialog, String message, String buttonText, View.OnClickListener listener) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.phoenix_dialog);
        ((TextView) dialog.findViewById(IdResources.phoenix_dialog_message)).setText(message);
        Button button = dialog.findViewById(IdResources.phoenix_dialog_button);
        button.setText(buttonText);
        button.setOnClickListener(listener);
    }
}
