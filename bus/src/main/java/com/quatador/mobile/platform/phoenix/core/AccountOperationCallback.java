/*
 * Ends an account operation: either the server wants the user's confirmation and hands over a
 * retry to run once the user agrees, or the operation completes.
 */
package com.quatador.mobile.platform.phoenix.core;

/** The end of an account operation (switching off, removing). */
public interface AccountOperationCallback {
    /** The server wants the user to confirm; running the retry repeats the operation confirmed. */
    void onConfirmationRequired(Runnable retryCallback);

    void onComplete();
}
