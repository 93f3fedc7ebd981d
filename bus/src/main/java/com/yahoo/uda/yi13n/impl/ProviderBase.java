/*
 * Base for actor-backed providers that hold one data capsule and push it to registered observers.
 * Subclasses override updateData to rebuild mData and call notifyObservers, and forceRefresh runs
 * updateData on the actor and then reports 0. getData and the observer add and remove calls use
 * runSync so they are ordered with actor tasks, while notification is queued with runAsync and
 * hands each observer this provider and the current mData.
 */
package com.yahoo.uda.yi13n.impl;

import android.content.Context;

import com.yahoo.actorkit.Actor;
import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.DataCapsuleBase;
import com.yahoo.uda.yi13n.internal.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * all the notifications happen at the actor thread.
 */

public abstract class ProviderBase extends Actor {

    /**
     * Read and changed only inside actor tasks, which keeps iteration in notifyObservers from
     * overlapping with add or remove.
     */
    protected List<Observer.OnDataChangeObserver> mObservers = new ArrayList<Observer.OnDataChangeObserver>();
    protected DataCapsuleBase mData;
    protected final Properties mProperties;
    protected final Context mContext;

    public ProviderBase(String name,EmbraceBridge embraceBridge,Properties config,Context context) {
        super(name,embraceBridge);
        mProperties = config;
        mContext = context;
    }

    /**
     * Subclasses refresh mData here.
     * if data gets updated, notifyObservers will came into play afterwards
     */
    protected void updateData() {
        // called from Actor thread
    }

    protected void forceRefresh(final Callback.ForceRefreshCallback callback) {
        runAsync(new Runnable() {
            public void run() {
                updateData();
                if (callback != null)callback.onCompleted(0);
            }
        });
    }

    /**
     * Reads the current data on the actor thread.
     */
    public DataCapsuleBase getData() {
        // One-element array because the anonymous Runnable cannot assign a local; runSync returns
        // only after the task fills it.
        final DataCapsuleBase[] result = new DataCapsuleBase[1];
        runSync(new Runnable() {
            public void run() {
                result[0] = mData;
            }
        });
        return result[0];
    }

    protected void notifyObservers() {
        final ProviderBase finalThis = this;
        // mData is read when the task runs, not when it is queued, so observers see the latest
        // value.
        runAsync(new Runnable() {
            public void run() {
                for (Observer.OnDataChangeObserver o : mObservers) {
                    o.onReceived(finalThis,mData);
                }
            }
        });
    }
    protected void addObserver(final Observer.OnDataChangeObserver o) {
        // Null is ignored; duplicates are not checked, so an observer added twice is notified
        // twice.
        if (o == null) {
            return;
        }
        runSync(new Runnable() {
            public void run() {
                mObservers.add(o);
            }
        });
    }

    protected void removeObserver(final Observer.OnDataChangeObserver o) {
        if (o == null) {
            return;
        }
        runSync(new Runnable() {
            public void run() {
                // List.remove(Object) drops only the first matching entry.
                mObservers.remove(o);
            }
        });
    }
}
