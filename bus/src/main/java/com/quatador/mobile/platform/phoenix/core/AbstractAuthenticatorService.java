/*
 * Binds the account authenticator for the system's authenticator intent only, creating it through
 * the subclass on the first bind and reusing it afterwards.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.accounts.AbstractAccountAuthenticator;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The system's account authenticator service: binds the authenticator that the subclass creates. */
public abstract class AbstractAuthenticatorService<T extends AbstractAccountAuthenticator> extends Service {
    private T authenticator;

    protected abstract T createAuthenticator(Service service);

    @Override
    public IBinder onBind(Intent intent) {
        if (!android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            // Any other action gets no binder.
            return null;
        }
        if (authenticator == null) {
            // Created once per service instance.
            authenticator = createAuthenticator(this);
        }
        return authenticator.getIBinder();
    }
}
