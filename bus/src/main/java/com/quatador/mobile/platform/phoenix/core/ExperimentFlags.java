/*
 * Reads on/off experiment switches from the library's shared preferences by each flag's key, off
 * by default. Each getInstance makes a new object that holds only the application context, and
 * every check reads the preference again.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

/** The library's experiment switches, kept in its preferences (all off unless set). */
public class ExperimentFlags {
    public enum ExperimentFlag {
        APP_ATTESTATION_NONCE_ENABLED("phnx_exp_app_attestation_nonce"),
        QR_SCANNING("phnx_exp_qr_scanning");

        final String key;

        ExperimentFlag(String key) {
            this.key = key;
        }
    }

    private final Context context;

    private ExperimentFlags(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ExperimentFlags getInstance(Context context) {
        return new ExperimentFlags(context);
    }

    public boolean isEnabled(ExperimentFlag flag) {
        return AppStorage.AppPrefs.getSharedPreferences(context).getBoolean(flag.key, false);
    }
}
