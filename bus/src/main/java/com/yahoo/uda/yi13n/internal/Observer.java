/*
 * Non-instantiable holder of the two listener types: one receives the sending provider and its
 * DataCapsuleBase snapshot, the other a file name with change flags.
 */
package com.yahoo.uda.yi13n.internal;

import com.yahoo.uda.yi13n.impl.ProviderBase;

/** Observers of the data providers and of the SDK's file folder. */
public final class Observer {
    private Observer() {}

    public interface OnDataChangeObserver {
        void onReceived(ProviderBase sender, DataCapsuleBase data);
    }

    public interface onFileChanged {
        void onChanged(String fileName, int flags);
    }
}
