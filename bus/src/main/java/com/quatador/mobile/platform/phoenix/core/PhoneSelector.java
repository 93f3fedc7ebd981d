/*
 * start sends the hint request from the activity. The activity's result callback then has to pass
 * its request code and data to getPhoneFromResult, which reads the number the user picked.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;

/**
 * Play services' phone number hint picker (play-services-auth): the user picks one of the device's
 * numbers, or none (result code 1001). The picker answers the activity with request code 2777.
 */
class PhoneSelector {
    static final int PHONE_HINT_REQUEST = 2777;

    private final Activity activity;

    PhoneSelector(Activity activity) {
        this.activity = activity;
    }

    void start() throws IntentSender.SendIntentException {
        // The cancel button lets the user back out. Asking for phone number identifiers makes the
        // picked credential's id a phone number.
        HintRequest request = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder().setShowCancelButton(true).build())
                .setPhoneNumberIdentifierSupported(true)
                .build();
        PendingIntent picker = Credentials.getClient(activity).getHintPickerIntent(request);
        // A cancelled pending intent throws SendIntentException, which propagates to the caller.
        activity.startIntentSenderForResult(picker.getIntentSender(), PHONE_HINT_REQUEST, null, 0, 0, 0);
    }

    /** The picked number, or null when the picker's answer holds none. */
    String getPhoneFromResult(int requestCode, Intent data) {
        // Other request codes and a missing result both give null, so every result the activity
        // receives can be passed here safely.
        Credential credential = requestCode == PHONE_HINT_REQUEST && data != null ? data.getParcelableExtra(Credential.EXTRA_KEY) : null;
        return credential == null ? null : credential.getId();
    }
}
