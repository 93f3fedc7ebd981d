/*
 * A fluent builder whose withFlow and withData only store values until build runs. build reuses
 * SignInIntentBuilder, passing the flow as the spec id, then adds the phone hint.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Intent;
import android.content.Context;

import java.util.Map;

/**
 * Opens a registration flow of the sign-in: AuthActivity with the flow as its spec id (the sign-in
 * page's regType); the data's "phone" is the number that the flow's page asks the app for.
 */
public class RegistrationIntentBuilder {
    private String flow;
    private Map<String, String> data;

    public RegistrationIntentBuilder withFlow(String flow) {
        this.flow = flow;
        return this;
    }

    public RegistrationIntentBuilder withData(Map<String, String> data) {
        this.data = data;
        return this;
    }

    public Intent build(Context context) {
        Intent intent = new SignInIntentBuilder().setSpecId(flow).build(context);
        if (data != null) {
            // Only the "phone" key is read; a map without it puts a null extra.
            intent.putExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint", data.get("phone"));
        }
        return intent;
    }
}
