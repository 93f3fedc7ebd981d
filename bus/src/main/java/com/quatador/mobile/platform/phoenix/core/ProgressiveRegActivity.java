/*
 * Lets the user pick a phone number, starts a registration flow with it, and passes that flow's
 * result back to whoever opened this screen. The picker is launched at most once, even across
 * recreation, because phoneSelectorShown is kept in the saved instance state. onActivityResult
 * handles the two steps in order: a picked number starts the registration activity, and that
 * activity's result is copied here before finishing.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.HashMap;

public class ProgressiveRegActivity extends BaseActivity {

    private static final int PHONE_HINT_REQUEST = 2777;
    private static final int REGISTRATION_INTENT_REQUEST = 9004;
    private static final String SAVED_IS_PHONE_SELECTOR_SHOWN = "saved_is_phone_selector_shown";

    boolean phoneSelectorShown;
    PhoneSelector phoneSelector;

    PhoneSelector createPhoneSelector() {
        return new PhoneSelector(this);
    }

    @Override
    public void finish() {
        super.finish();
        // disable transition animations for reg flow activities
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == PHONE_HINT_REQUEST) {
            // Result code 1001 counts as a successful pick alongside RESULT_OK. Any other result,
            // such as a cancelled picker, closes the screen with no result set.
            if (resultCode == Activity.RESULT_OK || resultCode == 1001) {
                String phone = phoneSelector.getPhoneFromResult(requestCode, data);
                HashMap<String, String> extraData = new HashMap<>();
                extraData.put("phone", phone);

                String flowId = "phoneregwithnodata";

                Intent intent = new RegistrationIntentBuilder()
                        .withFlow(flowId)
                        .withData(extraData)
                        .build(this);
                // Its outcome comes back to the REGISTRATION_INTENT_REQUEST branch below, so this
                // screen stays open until the flow ends.
                startActivityForResult(intent, REGISTRATION_INTENT_REQUEST);
            } else {
                finish();
            }
        } else if (requestCode == REGISTRATION_INTENT_REQUEST) {
            // Copies the flow's result code and data unchanged onto this activity, so the caller
            // sees the flow's outcome.
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.progressiveReg);

        if (savedInstanceState != null) {
            phoneSelectorShown = savedInstanceState.getBoolean(SAVED_IS_PHONE_SELECTOR_SHOWN);
        }

        // A recreated activity still reads the picker's answer with it.
        phoneSelector = createPhoneSelector();
        if (!phoneSelectorShown) {
            // The flag is set before start, so a recreation while the picker is showing does not
            // launch a second one.
            phoneSelectorShown = true;
            try {
                phoneSelector.start();
            } catch (final IntentSender.SendIntentException e) {
                // Without a picker there is no number to register with, so the screen closes.
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(SAVED_IS_PHONE_SELECTOR_SHOWN, phoneSelectorShown);
        super.onSaveInstanceState(outState);
    }
}
