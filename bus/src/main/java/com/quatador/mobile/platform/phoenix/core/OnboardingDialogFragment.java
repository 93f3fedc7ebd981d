/*
 * Shows a one-button alert explaining the manage-accounts screen and passes its dismissal on to a
 * listener the host sets.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** The first visit's explanation of the account management screen. */
public class OnboardingDialogFragment extends DialogFragment {
    /**
     * Held only by this instance, so a fragment recreated after a configuration change has no
     * listener until one is set again; the null check below covers that.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button has no handler: pressing it only dismisses the dialog, which then
        // reaches onDismiss.
        return new AlertDialog.Builder(requireContext())
                .setTitle(StringResources.manage_accounts_onboarding_title)
                .setMessage(StringResources.manage_accounts_onboarding_message)
                .setPositiveButton(StringResources.phoenix_dialog_button, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
