/*
 * Keeps the components that want to know when a pending account-key notification may be shown, and
 * calls each of them with the given context.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Who hears that a pending account-key notification may be shown now (a screen of the app came to the front). */
final class NotificationListeners {
    interface NotificationListener {
        void onPendingNotification(@NonNull Context context);
    }

    /**
     * Copy-on-write lets listeners be added while notifyPendingNotification iterates, and the loop
     * sees the list as it was when it began. Duplicates are not filtered, so a listener added
     * twice is called twice.
     */
    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

    void add(NotificationListener listener) {
        listeners.add(listener);
    }

    void notifyPendingNotification(Context context) {
        for (NotificationListener listener : listeners) {
            listener.onPendingNotification(context);
        }
    }
}
